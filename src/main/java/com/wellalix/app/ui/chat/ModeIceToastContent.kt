/*
 * Shows the mode toast for one option and its success flag; the remembered dismiss action clears
 * the shared mode toast state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.remember

internal class ModeIceToastContent(
    private val option: QubiModeOption,
    private val ok: Boolean,
    private val modeToastState: androidx.compose.runtime.MutableState<Pair<QubiModeOption, Boolean>?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        val onDismiss = remember { ClearModeToastAction(modeToastState) }
        QubiModeIceToast(option, ok, onDismiss)
    }
}
