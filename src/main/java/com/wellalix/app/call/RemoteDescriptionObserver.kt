/*
 * Bridges a WebRTC set-remote-description callback to a coroutine, resuming true on success and
 * false on failure.
 */
package com.wellalix.app.call

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume

class RemoteDescriptionObserver(
    private val cont: CancellableContinuation<Boolean>
) : SdpObserver {
    /**
     * Creation success does not resume the continuation.
     */
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit

    override fun onSetSuccess() {
        cont.resume(true)
    }

    override fun onCreateFailure(error: String?) {
        cont.resume(false)
    }

    override fun onSetFailure(error: String?) {
        Log.e("CallManager", "setRemote failed: $error")
        cont.resume(false)
    }
}
