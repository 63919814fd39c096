/*
 * Frees a remote renderer view and swallows any release error. The shared slot is reset only while
 * it still points at this view, so a renderer stored there since is left untouched.
 */
package com.wellalix.app.ui.call

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

class ReleaseRemoteRenderer(
    private val scope: BoxScope,
    private val remoteViewState: MutableState<SurfaceViewRenderer?>,
) : (SurfaceViewRenderer) -> Unit {
    override fun invoke(view: SurfaceViewRenderer) {
                    runCatching { view.release() }
                    // Only clear the state if it still refers to this renderer
                    if (remoteViewState.value === view) remoteViewState.value = null
                }
}
