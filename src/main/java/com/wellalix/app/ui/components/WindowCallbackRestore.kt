/*
 * Restores the window's previous callback on disposal, but only if this wrapper is still the
 * installed callback, so any later replacement is left in place.
 */
package com.wellalix.app.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class WindowCallbackRestore(
    private val window: Window,
    private val wrapper: VideoNoteTouchCallback,
    private val previous: Window.Callback,
) : DisposableEffectResult {
    override fun dispose() {
        if (window.callback === wrapper) {
            window.callback = previous
        }
    }
}
