/*
 * A dispose result that does nothing, for effects that need no cleanup.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class MusicCardNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
