package com.wellalix.app.call

import com.wellalix.app.data.model.CallIceDto

import kotlinx.coroutines.flow.FlowCollector

import org.webrtc.IceCandidate

/** [CallManager]'nin karsi tarafin ICE adaylarini toplayan blok. */
internal class RemoteIceCollector(private val manager: CallManager) : FlowCollector<CallIceDto> {
    override suspend fun emit(dto: CallIceDto) {
        // Candidates arriving with no active call, or for another call id, are dropped rather than
        // buffered.
        val a = manager._active.value ?: return
        if (a.callId != dto.callId) return
        // A missing sdpMLineIndex falls back to 0, the first media section.
        val candidate = IceCandidate(dto.sdpMid, dto.sdpMLineIndex ?: 0, dto.candidate)
        // Remote description hazirsa hemen ekle, degilse sonradan eklenmek uzere tamponla.
        if (manager.remoteDescriptionSet) {
            manager.peerConnection?.addIceCandidate(candidate)
        } else {
            manager.pendingRemoteIce.add(candidate)
        }
    }
}
