/*
 * Disposable-effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult

internal class FilmsPanelNoopDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
