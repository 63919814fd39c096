/*
 * A no-argument callback that, when invoked, sets the shared buy-self flag to true.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class GiftBuySelfShower(private val showBuySelf: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBuySelf.value = true
    }
}
