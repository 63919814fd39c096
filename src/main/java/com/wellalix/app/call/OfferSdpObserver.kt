/*
 * Bridges WebRTC's callback-based offer creation to a suspended caller: a created offer becomes
 * the local description and its SDP text resumes the continuation, while failure or a null
 * description resumes with null.
 */
package com.wellalix.app.call

import android.util.Log

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** [CallManager.createOfferSdp] icin offer olusturma gozlemcisi. */
internal class OfferSdpObserver(
    private val cont: CancellableContinuation<String?>,
    private val pc: PeerConnection,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null) { cont.resume(null); return }
        pc.setLocalDescription(CallManager.SimpleSdpObserver(), desc)
        cont.resume(desc.description)
    }
    /**
     * Failures are logged under the CallManager tag before resuming, so the caller sees only null
     * and no exception.
     */
    override fun onCreateFailure(error: String?) { Log.e("CallManager", "offer fail: $error"); cont.resume(null) }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
