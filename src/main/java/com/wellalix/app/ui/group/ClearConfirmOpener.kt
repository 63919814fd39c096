/*
 * Sets showClearConfirm to true when invoked, so composables reading that state can show the clear
 * confirmation.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ClearConfirmOpener(private val showClearConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showClearConfirm.value = true }
}
