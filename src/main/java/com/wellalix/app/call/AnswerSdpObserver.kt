/*
 * Bridges WebRTC's callback-based answer creation to a suspended caller: a created answer becomes
 * the local description and its SDP text resumes the continuation, while failure or a null
 * description resumes with null.
 */
package com.wellalix.app.call

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** [CallManager.createAnswerSdp] icin answer olusturma gozlemcisi. */
internal class AnswerSdpObserver(
    private val cont: CancellableContinuation<String?>,
    private val pc: PeerConnection,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) { cont.resume(null); return }
        // The SDP text is returned without waiting for setLocalDescription to finish, since set
        // results go to the separate SimpleSdpObserver.
        pc.setLocalDescription(CallManager.SimpleSdpObserver(), desc)
        cont.resume(desc.description)
    }
    override fun onCreateFailure(error: String?) { cont.resume(null) }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
