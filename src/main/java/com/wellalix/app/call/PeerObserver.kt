/*
 * Turns PeerConnection callbacks into CallManager actions: ICE and connection state changes mark
 * the call active or call tryIceRestartOnce with a reconnect message, local ICE candidates go out
 * through chatRepo or wait in pendingLocalIce until a call id exists, and remote audio and video
 * are enabled, attached and mark the call active.
 */
package com.wellalix.app.call

import kotlinx.coroutines.launch

import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.VideoTrack

/**
 * [CallManager]'in PeerConnection gozlemcisi.
 * [manager] ile CallManager'in alanlarina erisir (markCallActive/attachRemoteVideo vb.).
 */
internal class PeerObserver(private val manager: CallManager) : PeerConnection.Observer {
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> manager.markCallActive("ice-$state")
            // A drop is acted on only during Active or Connecting; the message goes to both the
            // error and the quality text, and the restart result is ignored here.
            PeerConnection.IceConnectionState.DISCONNECTED -> if (manager._uiState.value == CallUiState.Active || manager._uiState.value == CallUiState.Connecting) {
                manager._error.value = "Переподключение…"
                manager.patchConnectionQuality("Переподключение…")
                manager.tryIceRestartOnce()
            }
            PeerConnection.IceConnectionState.FAILED -> {
                val restarted = manager.tryIceRestartOnce()
                // The error is shown only when tryIceRestartOnce returns false; a started restart
                // leaves the error unchanged.
                if (!restarted) {
                    manager._error.value = "Нет соединения. Проверьте интернет / Wi\u2011Fi."
                }
            }
            else -> Unit
        }
    }
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
            // For one call, markCallActive can be reached from the ICE, connection, stream and
            // track callbacks.
            manager.markCallActive("pc-connected")
        }
    }
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
    override fun onIceCandidate(candidate: IceCandidate?) {
        if (candidate == null) return
        // No active call, or a call id of 0 or less, means the id is not known yet.
        val id = manager._active.value?.callId ?: 0L
        // Arama id'si henuz yoksa yerel adayi sonra gondermek icin tamponla.
        if (id <= 0L) {
            manager.pendingLocalIce.add(candidate)
            return
        }
        // Sending suspends inside manager.scope, so the WebRTC callback returns without waiting.
        manager.scope.launch {
            manager.chatRepo.sendIce(id, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
        }
    }
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {
        stream?.audioTracks?.forEach { it.setEnabled(true) }
        stream?.videoTracks?.firstOrNull()?.let { manager.attachRemoteVideo(it) }
        // The call is marked active only if the stream carries at least one audio or video track.
        if (stream?.audioTracks.isNullOrEmpty().not() || (stream?.videoTracks?.isNullOrEmpty()?.not() == true)) {
            manager.markCallActive("add-stream")
        }
    }
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        val t = receiver?.track() ?: return
        when (t) {
            is AudioTrack -> { t.setEnabled(true); manager.markCallActive("add-audio") }
            is VideoTrack -> { manager.attachRemoteVideo(t); manager.markCallActive("add-video") }
        }
    }
    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
}
