/*
 * Asks to leave landscape fullscreen by passing false to the callback.
 */
package com.wellalix.app.ui.clips

internal class ExitFullscreenAction(
    private val onLandscapeFullscreen: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLandscapeFullscreen(false)
    }
}
