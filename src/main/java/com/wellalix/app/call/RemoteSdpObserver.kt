/*
 * Resumes a suspended caller with true when a description is set, and with false on a set or
 * create failure.
 */
package com.wellalix.app.call

import kotlin.coroutines.resume
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RemoteSdpObserver(
    private val cont: kotlinx.coroutines.CancellableContinuation<Boolean>,
) : SdpObserver {
    override fun onSetSuccess() {
        cont.resume(true)
    }

    /**
     * A created description is ignored and the continuation is left waiting.
     */
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit
    override fun onCreateFailure(error: String?) {
        cont.resume(false)
    }

    override fun onSetFailure(error: String?) {
        cont.resume(false)
    }
}
