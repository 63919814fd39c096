/*
 * Tap action that sets the shared showGifts flag to true and never clears it.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ShowGiftsAction(
    private val showGifts: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGifts.value = true
    }
}
