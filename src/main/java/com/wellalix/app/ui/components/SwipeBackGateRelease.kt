/*
 * Releases SwipeBackGate when the Compose effect returning this result is disposed.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult

class SwipeBackGateRelease : DisposableEffectResult {
    override fun dispose() {
        SwipeBackGate.release()
    }
}
