package com.wellalix.app.call

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume

class OfferSdpObserver(
    private val cont: CancellableContinuation<String?>,
    private val pc: PeerConnection
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) return cont.resume(null)
        // Resumes with the SDP text right after starting setLocalDescription, without waiting; its
        // outcome is never reported.
        pc.setLocalDescription(CallManager.SimpleSdpObserver(), desc)
        cont.resume(desc.description)
    }

    override fun onSetSuccess() {}

    override fun onCreateFailure(error: String?) {
        cont.resume(null)
    }

    override fun onSetFailure(error: String?) {}
}
