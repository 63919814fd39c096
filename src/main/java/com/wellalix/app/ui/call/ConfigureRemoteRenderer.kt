package com.wellalix.app.ui.call

import androidx.compose.foundation.layout.BoxScope
import org.webrtc.SurfaceViewRenderer

class ConfigureRemoteRenderer(
    private val scope: BoxScope,
) : (SurfaceViewRenderer) -> Unit {
    override fun invoke(view: SurfaceViewRenderer) {
                    // Keeps this surface out of the media overlay layer; a failure here is ignored.
                    runCatching { view.setZOrderMediaOverlay(false) }
                    // The renderer takes neither clicks nor focus, leaving input to surrounding
                    // content.
                    view.isClickable = false
                    view.isFocusable = false
                }
}
