/*
 * Callable that resets the shared mode toast pair, an option and its success flag, to null.
 */
package com.wellalix.app.ui.chat

internal class ClearModeToast(
    private val modeToastState: androidx.compose.runtime.MutableState<Pair<QubiModeOption, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        modeToastState.value = null
    }
}
