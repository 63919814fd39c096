package com.wellalix.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult

import com.wellalix.app.ui.components.SwipeBackGate

/** Releases the back-swipe gate when the effect is disposed. */
internal class FilmsPanelSwipeGateRelease : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves composition or its keys change.
     */
    override fun dispose() { SwipeBackGate.release() }
}
