package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned where an effect has nothing to undo on disposal.
 */
private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
