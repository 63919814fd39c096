/*
 * Effect result that calls SwipeBackGate.release() when the effect is disposed.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.DisposableEffectResult

import com.wellalix.app.ui.components.SwipeBackGate

class SwipeBackReleaser : DisposableEffectResult {
    override fun dispose() {
        SwipeBackGate.release()
    }
}
