/*
 * When the enclosing Compose effect is disposed, this detaches renderers through the call manager,
 * then releases both the local and remote renderers held in shared state and clears them.
 */
package com.wellalix.app.ui.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.wellalix.app.call.CallManager
import org.webrtc.SurfaceViewRenderer

class CallOverlayOnDispose(
    private val callManager: CallManager,
    private val scope: DisposableEffectScope,
    private val localViewState: MutableState<SurfaceViewRenderer?>,
    private val remoteViewState: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
                    callManager.unbindRenderers()
                    // Release failures are ignored so the remaining cleanup still runs
                    runCatching { localViewState.value?.release() }
                    runCatching { remoteViewState.value?.release() }
                    // Once these slots are null, the release callbacks' identity check no longer
                    // matches, so those callbacks skip resetting them.
                    localViewState.value = null
                    remoteViewState.value = null
                }
}
