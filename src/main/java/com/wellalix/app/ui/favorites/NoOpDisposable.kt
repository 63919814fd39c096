/*
 * Disposable effect result whose dispose does nothing.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
