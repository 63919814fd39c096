package com.wellalix.app.ui.clips

/**
 * Callback that, each time it is invoked, calls the wrapped handler with true.
 */
internal class LandscapeFullscreenAction(private val onLandscapeFullscreen: (Boolean) -> Unit) : () -> Unit {
    override fun invoke(): Unit {
        onLandscapeFullscreen(true)
    }
}
