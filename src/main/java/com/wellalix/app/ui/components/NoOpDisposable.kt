package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result for when nothing was set up (an effect with nothing to undo); disposal does nothing.
 */
private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
