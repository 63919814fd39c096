/*
 * Dismiss callback used by ModeIceToastContent; it resets the shared mode toast pair to null.
 */
package com.wellalix.app.ui.chat

internal class ClearModeToastAction(
    private val modeToastState: androidx.compose.runtime.MutableState<Pair<QubiModeOption, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        modeToastState.value = null
    }
}
