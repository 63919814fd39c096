/*
 * Shows the boost toast, passing on and ok through unchanged together with a dismiss callback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.remember

internal class BoostToastContent(
    private val on: Boolean,
    private val ok: Boolean,
    private val boostToastState: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // remember keeps one callback instance across recompositions.
        val onDismiss = remember { ClearBoostToastAction(boostToastState) }
        QubiBoostToast(on, ok, onDismiss)
    }
}
