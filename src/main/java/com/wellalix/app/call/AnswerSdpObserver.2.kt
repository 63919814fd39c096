package com.wellalix.app.call

import kotlin.coroutines.resume
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerSdpObserver(
    private val cont: kotlinx.coroutines.CancellableContinuation<String?>,
    private val pc: PeerConnection,
) : SdpObserver {
    /**
     * Resumes with the answer SDP text, or null if creation failed. The local description is
     * applied without waiting for its result, since set callbacks are ignored.
     */
    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) {
            cont.resume(null)
            return
        }
        pc.setLocalDescription(GroupCallController.SimpleSdpObserver(), desc)
        cont.resume(desc.description)
    }

    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) {
        cont.resume(null)
    }

    override fun onSetFailure(error: String?) = Unit
}
