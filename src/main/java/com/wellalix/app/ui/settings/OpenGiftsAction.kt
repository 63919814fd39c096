/*
 * A click handler that only sets showGifts to true and never back to false.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class OpenGiftsAction(
    private val showGifts: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGifts.value = true
    }
}
