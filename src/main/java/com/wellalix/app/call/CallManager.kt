/*
 * Runs at most one 1:1 call at a time for the whole process. _uiState and _active describe the
 * call to the call screen. An outgoing call goes through startOutgoing, preparePeer and the offer,
 * then the REST startCall that returns the call id. An incoming one enters through
 * handleIncomingOfferGate, from the socket or a push, and acceptIncoming answers it. Answers, ICE,
 * renegotiation and remote ends come in through the collectors started in init. Each ending path
 * reaches hangUpLocal, which releases media, writes the local history and returns the state to
 * Idle. The peer connection, the two pending-ICE lists and remoteDescriptionSet carry the
 * signalling state between these steps. finishedCallIds keeps a call that ended from ringing
 * again.
 */
package com.wellalix.app.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.LocalCallHistoryEntry
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.CallDto
import com.wellalix.app.data.model.CallSdpDto
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Process-wide owner of the one 1:1 call at a time: its state for the call screen, the WebRTC
 * peer connection and local tracks, and the signalling with the server (REST out, WebSocket in
 * through the collectors started in init).
 */
@Singleton
class CallManager @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    internal val wsClient: WebSocketClient,
    internal val tokenStorage: TokenStorage,
    private val appPreferences: AppPreferences,
) {
    /** SupervisorJob: one failing collector or call step does not cancel the others. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Starts at Idle. isIdle counts Ended as idle too, so a new call may begin while Ended is
     * still being shown.
     */
    internal val _uiState = MutableStateFlow(CallUiState.Idle)
    val uiState: StateFlow<CallUiState> = _uiState

    /** True while a call rings for us: its full-screen UI then shows even over the app lock. */
    val incomingFullscreenUi: StateFlow<Boolean> =
        _uiState.map { it == CallUiState.Incoming }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Null when there is no call. callId 0 means an outgoing call still waits for the server's id.
     */
    internal val _active = MutableStateFlow<ActiveCall?>(null)
    val active: StateFlow<ActiveCall?> = _active

    /**
     * Cleared when a new call starts or connects. failCall sets it just before teardown, so it is
     * still present while Ended shows.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _inPipMode = MutableStateFlow(false)
    val inPipMode: StateFlow<Boolean> = _inPipMode

    private val _minimized = MutableStateFlow(false)
    val minimized: StateFlow<Boolean> = _minimized

    /**
     * Written with tryEmit, which never suspends. An event is lost when nobody collects or when 8
     * events are already waiting.
     */
    private val _events = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)
    val eventFlow: SharedFlow<CallEvent> = _events

    /** The shell answers each request with the system's screen-capture consent. */
    private val _screenSharePermissionRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Capacity 1: a second request made while one is still waiting is dropped.
     */
    val screenSharePermissionRequests: SharedFlow<Unit> = _screenSharePermissionRequests

    /**
     * Stays 0 until the token storage's user id is collected, and isSelfUser never matches 0.
     */
    @Volatile
    internal var myUserId: Long = 0L

    internal var peerConnection: PeerConnection? = null
    /** Remote ICE waits in [pendingRemoteIce] until the remote description is set. */
    @Volatile
    internal var remoteDescriptionSet = false
    /**
     * flushIce adds these candidates to the connection and empties the list; releaseMedia also
     * empties it between calls.
     */
    internal val pendingRemoteIce = mutableListOf<IceCandidate>()
    /** Local candidates gathered before the server gave the outgoing call its id. */
    internal val pendingLocalIce = mutableListOf<IceCandidate>()
    /**
     * Created by toggleBlur on first use and dropped by releaseMedia.
     */
    internal var backgroundBlur: BackgroundBlur? = null

    private val sounds = CallSounds(context)
    /**
     * Null when the service is unavailable; the audio-mode and routing calls then do nothing.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * The factory and EGL context are created once by ensureFactory and kept across calls;
     * releaseMedia disposes neither of them.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var localAudio: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private var localVideo: VideoTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var captureHelper: SurfaceTextureHelper? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Views that have already been init'ed with the EGL context, so init runs once per view while
     * it stays bound.
     */
    private val initializedRenderers = mutableSetOf<SurfaceViewRenderer>()
    /**
     * Reset by preparePeer, so each call may restart ICE once.
     */
    private var iceRestarted = false
    private var heartbeatJob: Job? = null
    /** Calls that ended here, so a late push for one of them rings no more. */
    private val finishedCallIds = mutableSetOf<Long>()

    /**
     * Each stream is collected in its own coroutine of scope for the manager's lifetime, so a slow
     * stream does not hold back the others. Every collector is handed this manager.
     */
    init {
        scope.launch { tokenStorage.userId.collect(MyUserIdCollector(this@CallManager)) }
        scope.launch { wsClient.incomingCalls.collect(IncomingOfferCollector(this@CallManager)) }
        scope.launch { wsClient.callAnswers.collect(RemoteAnsweredCollector(this@CallManager)) }
        scope.launch { wsClient.callEnded.collect(RemoteEndedCollector(this@CallManager)) }
        scope.launch { wsClient.callIce.collect(RemoteIceCollector(this@CallManager)) }
        scope.launch { wsClient.callSdp.collect(RemoteSdpCollector(this@CallManager)) }
        scope.launch { _uiState.collect(CallStateCollector(this@CallManager)) }
    }

    // ---- starting, ringing, answering ----

    /** Chat-screen form of [startOutgoing]. */
    fun startCall(
        chatId: Long?,
        peerUserId: Long,
        peerName: String,
        video: Boolean,
        avatarUrl: String? = null,
        avatarFrame: String? = null,
        namePlate: String? = null,
        nameColor: String? = null,
    ) = startOutgoing(peerUserId, chatId, peerName, video, PeerCallCosmetics(avatarUrl, avatarFrame, namePlate, nameColor))

    /** Rings [peerUserId]: builds the offer, POSTs calls with it and waits for call_answer. */
    fun startOutgoing(
        peerUserId: Long,
        chatId: Long?,
        peerName: String,
        video: Boolean,
        cosmetics: PeerCallCosmetics? = null,
    ) {
        // A call that is ringing, connecting or talking makes this request do nothing, silently.
        if (isBusy()) return
        _error.value = null
        _minimized.value = false
        // callId 0 marks that no server id exists yet; the check in onSuccess relies on it.
        _active.value = ActiveCall(
            callId = 0L, peerUserId = peerUserId, peerName = peerName, video = video, outgoing = true,
            chatId = chatId, peerAvatarUrl = cosmetics?.avatarUrl, peerAvatarFrame = cosmetics?.avatarFrame,
            peerNamePlate = cosmetics?.namePlate, peerNameColor = cosmetics?.nameColor,
        )
        _uiState.value = CallUiState.Outgoing
        // Ringback starts before any network work. onRemoteAnswered, markCallActive and
        // hangUpLocal stop it.
        sounds.startOutgoingRingback()
        scope.launch {
            // preparePeer may leave no peer connection; createOfferSdp then returns null and the
            // call fails here.
            preparePeer(video)
            val offer = createOfferSdp()
            if (offer == null) {
                failCall("Не удалось начать звонок")
                return@launch
            }
            chatRepo.startCall(peerUserId, chatId, if (video) "video" else "audio", offer)
                .onSuccess { dto ->
                    // The caller may have hung up while the request ran.
                    val a = _active.value
                    // Example: the user hangs up while the POST runs, so _active is null. The call
                    // the server has just created is then ended at once, and nothing else changes.
                    if (a == null || !a.outgoing || a.callId != 0L) {
                        chatRepo.endCall(dto.id)
                        return@onSuccess
                    }
                    // When the server returns no chat id, the one the call started with is kept.
                    _active.value = a.copy(callId = dto.id, chatId = dto.chatId ?: a.chatId)
                    // The candidates held while callId was 0 are sent now with the server's id,
                    // each one once, and the list is emptied.
                    val gathered = pendingLocalIce.toList()
                    pendingLocalIce.clear()
                    gathered.forEach { chatRepo.sendIce(dto.id, it.sdp, it.sdpMid, it.sdpMLineIndex) }
                }
                .onFailure { failCall(it.message ?: "Не удалось начать звонок") }
        }
    }

    /** WS call_offer (and push): rings for a call to us, or declines it when another call is on. */
    internal fun handleIncomingOfferGate(dto: CallDto) {
        // Ignores offers that are not ringing, that come from our own user id, or that already
        // ended here.
        if (dto.status != "ringing" || isSelfUser(dto.callerId) || dto.id in finishedCallIds) return
        // The same call arriving twice, by socket and by push, rings only once.
        if (_active.value?.callId == dto.id) return
        // While another call is on, the new one is declined on the server and no UI changes.
        if (isBusy()) {
            scope.launch { chatRepo.declineCall(dto.id) }
            return
        }
        val video = dto.callType == "video"
        val name = dto.callerName?.takeIf { it.isNotBlank() } ?: "Пользователь"
        _error.value = null
        _minimized.value = false
        _active.value = ActiveCall(
            callId = dto.id, peerUserId = dto.callerId, peerName = name, video = video, outgoing = false,
            chatId = dto.chatId, peerAvatarUrl = dto.callerAvatarUrl, remoteSdpOffer = dto.sdpOffer,
        )
        _uiState.value = CallUiState.Incoming
        sounds.startIncomingRingtone()
        // The shell's notification hears of the call through this event. It is lost when the
        // buffer is full.
        _events.tryEmit(CallEvent.IncomingCallReceived(IncomingCallOffer(dto.id, dto.callerId, video), name))
    }

    /** Answers the ringing call: sets the caller's offer, POSTs the answer SDP. */
    fun acceptIncoming() {
        val a = _active.value ?: return
        // Only a call that is still ringing can be answered, so a second tap finds Connecting and
        // returns.
        if (_uiState.value != CallUiState.Incoming) return
        sounds.stopIncoming()
        // Stops the notification ringing for this call.
        IncomingCallRingService.stop(context, a.callId)
        _uiState.value = CallUiState.Connecting
        scope.launch {
            // A push may carry no SDP offer; it is then fetched from the server.
            val offer = a.remoteSdpOffer ?: chatRepo.getCall(a.callId).getOrNull()?.sdpOffer
            preparePeer(a.video)
            // Order matters: the peer must exist before the offer is set on it. A missing offer or
            // a rejected one ends the call.
            if (offer == null || !setRemoteDescriptionSuspend(SessionDescription(SessionDescription.Type.OFFER, offer))) {
                failCall("Не удалось ответить на звонок")
                return@launch
            }
            // Remote candidates held until now are applied only after the offer is set.
            remoteDescriptionSet = true
            flushIce()
            val answer = createAnswerSdp()
            if (answer == null) {
                failCall("Не удалось ответить на звонок")
                return@launch
            }
            // A failed answer POST ends the call here, with the server's message when it gives
            // one.
            chatRepo.answerCall(a.callId, answer).onFailure { failCall(it.message ?: "Звонок уже завершён") }
        }
    }

    fun declineIncoming() {
        val a = _active.value ?: return
        if (_uiState.value != CallUiState.Incoming) return
        declineIncomingById(a.callId)
    }

    /** Declines [callId], whether it rings in the app or only in the notification. */
    fun declineIncomingById(callId: Long) {
        // The ringing notification is stopped and the id is marked finished, so a late push for it
        // shows nothing. The decline request already tells the server, so local teardown does not
        // notify the peer again.
        IncomingCallRingService.stop(context, callId)
        finishedCallIds += callId
        scope.launch { chatRepo.declineCall(callId) }
        if (isHandlingCall(callId)) hangUpLocal(notifyPeer = false, emitEnded = false)
    }

    /** call_answer: the callee's answer SDP completes our offer. */
    internal suspend fun onRemoteAnswered(dto: CallDto) {
        val a = _active.value ?: return
        // Only the caller's side accepts an answer.
        if (!a.outgoing) return
        sounds.stopRingback()
        // The state moves to Connecting even when no peer connection or SDP answer follows.
        if (_uiState.value == CallUiState.Outgoing) _uiState.value = CallUiState.Connecting
        val pc = peerConnection ?: return
        val sdp = dto.sdpAnswer ?: return
        // The answer is applied only while our offer is pending, so a second copy of it, such as
        // socket and push, is ignored.
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        if (!setRemoteDescriptionSuspend(SessionDescription(SessionDescription.Type.ANSWER, sdp))) return
        remoteDescriptionSet = true
        flushIce()
    }

    /** Renegotiation (ICE restart) from the peer. */
    internal fun onRemoteCallSdp(dto: CallSdpDto) {
        val pc = peerConnection ?: return
        // The action is handed the connection captured at this moment.
        scope.launch { RemoteCallSdpAction(dto.type, pc, this@CallManager, dto, dto.callId).run() }
    }

    // ---- ending ----

    fun hangUp() {
        val a = _active.value ?: return
        // A ringing call is declined; Idle or Ended does nothing. Any other state is marked
        // finished, and the hang-up action is told whether the call was still waiting for an
        // answer.
        when (_uiState.value) {
            CallUiState.Incoming -> declineIncoming()
            CallUiState.Idle, CallUiState.Ended -> Unit
            else -> {
                finishedCallIds += a.callId
                val waiting = _uiState.value == CallUiState.Outgoing
                scope.launch { HangUpAction(waiting, this@CallManager, a.callId).run() }
            }
        }
    }

    /** call_ended from the server: the peer hung up or declined, or the ring ran out. */
    internal fun onRemoteEnded(dto: CallDto) {
        // A declined call plays the busy tone; any other end plays the ended sound.
        endedByRemote(dto.id, busy = dto.status == "declined")
    }

    /** Push form of call_ended. */
    fun onRemoteCallEnded(callId: Long) = endedByRemote(callId, busy = false)

    /** Push form of call_answer, for when the socket was down. */
    fun onCallAnswerPush(callId: Long) {
        val a = _active.value ?: return
        // Acts only while our call with this id is still Outgoing. It fetches the call to get the
        // answer SDP, and onRemoteAnswered ignores it if the socket already delivered one.
        if (a.callId != callId || _uiState.value != CallUiState.Outgoing) return
        scope.launch { chatRepo.getCall(callId).getOrNull()?.let { onRemoteAnswered(it) } }
    }

    private fun endedByRemote(callId: Long, busy: Boolean) {
        val a = _active.value ?: return
        // Ends for any other call id are ignored.
        if (a.callId != callId) return
        finishedCallIds += callId
        IncomingCallRingService.stop(context, callId)
        playEndFeedback(busy)
        hangUpLocal(notifyPeer = false, emitEnded = true)
    }

    /**
     * Tears the call down here: media, peer connection, sounds, state. [notifyPeer] also ends it on
     * the server; [emitEnded] shows Ended for a moment before Idle. The call goes into the local
     * history.
     */
    fun hangUpLocal(notifyPeer: Boolean, emitEnded: Boolean) {
        val a = _active.value
        // The heartbeat is cancelled first, so it cannot start a second teardown during this one.
        heartbeatJob?.cancel()
        heartbeatJob = null
        sounds.stopAll()
        // A call with no server id yet has nothing on the server to end.
        if (notifyPeer && a != null && a.callId > 0) scope.launch { chatRepo.endCall(a.callId) }
        if (a?.screenSharing == true) ScreenShareService.stop(context)
        releaseMedia()
        _active.value = null
        _minimized.value = false
        // History is written only when a peer is known. Duration example: connectedAtMs 10_000 and
        // now 70_000 give 60_000 ms; a call that never connected gets 0.
        if (a != null && a.peerUserId > 0) {
            val now = System.currentTimeMillis()
            val entry = LocalCallHistoryEntry(
                a.peerName, a.peerUserId, a.video, a.outgoing,
                a.connectedAtMs?.let { now - it } ?: 0L, now, a.peerAvatarUrl,
            )
            scope.launch { appPreferences.appendCallHistory(entry) }
            _events.tryEmit(CallEvent.CallEnded(a.callId))
        }
        // Ended shows for ENDED_SHOWN_MS and then becomes Idle, unless another state has replaced
        // it meanwhile, such as a new call.
        if (emitEnded) {
            _uiState.value = CallUiState.Ended
            scope.launch {
                delay(ENDED_SHOWN_MS)
                if (_uiState.value == CallUiState.Ended) _uiState.value = CallUiState.Idle
            }
        } else {
            _uiState.value = CallUiState.Idle
        }
    }

    fun playEndFeedback(busy: Boolean) {
        if (busy) sounds.playBusy() else sounds.playEnded()
    }

    // ---- pushes and notifications ----

    fun isHandlingCall(callId: Long): Boolean =
        callId > 0 && _active.value?.callId == callId && !isIdle(_uiState.value)

    /**
     * 0, an unknown id, never counts as ourselves.
     */
    fun isSelfUser(userId: Long): Boolean = userId > 0 && userId == myUserId

    /** A push for a call that ended here, or that already rings in the app, shows nothing. */
    fun shouldSuppressIncomingNotify(callId: Long): Boolean =
        callId in finishedCallIds || (isHandlingCall(callId) && _uiState.value == CallUiState.Incoming)

    /** Takes a pushed ringing call into the app; true when the app now rings for it. */
    fun ingestIncomingFromPush(dto: CallDto, title: String?): Boolean {
        // The push title fills in a missing caller name. The result is true only when the gate
        // accepted the call.
        handleIncomingOfferGate(if (dto.callerName.isNullOrBlank()) dto.copy(callerName = title) else dto)
        return isHandlingCall(dto.id)
    }

    /** Restores a call that rang in a notification (the app may have been started by it). */
    fun hydrateFromNotification(callId: Long) {
        // A call already handled is left alone. Otherwise the fetched call still passes the gate,
        // so an ended or non-ringing call does not ring.
        if (isHandlingCall(callId)) return
        scope.launch { chatRepo.getCall(callId).getOrNull()?.let { handleIncomingOfferGate(it) } }
    }

    // ---- connection ----

    /** Connected (ICE, peer connection or a remote track): the call counts as talking from now. */
    internal fun markCallActive(reason: String) {
        val a = _active.value ?: return
        val st = _uiState.value
        // Before the remote description is set a track or state change is not yet the peer's.
        if (!remoteDescriptionSet || (st != CallUiState.Connecting && st != CallUiState.Outgoing)) return
        sounds.stopRingback()
        _error.value = null
        _active.value = a.copy(connectedAtMs = a.connectedAtMs ?: System.currentTimeMillis(), connectionQuality = null)
        _uiState.value = CallUiState.Active
        // The heartbeat starts only once the call is talking.
        startHeartbeat()
    }

    internal fun patchConnectionQuality(label: String?) {
        _active.value = _active.value?.copy(connectionQuality = label)
    }

    /** One ICE restart per call: new credentials and a new offer over call_sdp. */
    internal fun tryIceRestartOnce(): Boolean {
        val pc = peerConnection ?: return false
        val callId = _active.value?.callId ?: return false
        // Only one restart per call, and only for a call with a server id.
        if (iceRestarted || callId <= 0) return false
        iceRestarted = true
        // restartIce makes the next offer carry new ICE credentials; that offer goes to the peer
        // as call_sdp "offer".
        pc.restartIce()
        scope.launch {
            val offer = createOfferSdp() ?: return@launch
            chatRepo.sendCallSdp(callId, "offer", offer)
        }
        return true
    }

    /** The heartbeat: a call the server no longer has live ends here too. */
    private fun startHeartbeat() {
        // Never runs a second heartbeat loop.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_MS)
                // The loop stops when the call is gone. A failed request or a reply without "ok"
                // skips this round, so network trouble alone does not end the call; only "ok" =
                // false does.
                val a = _active.value ?: break
                val live = chatRepo.callHeartbeat(a.callId).getOrNull()?.get("ok") ?: continue
                if (!live) {
                    endedByRemote(a.callId, busy = false)
                    break
                }
            }
        }
    }

    internal fun flushIce() {
        val pc = peerConnection ?: return
        // Candidates are added in arrival order and the list is then emptied.
        pendingRemoteIce.forEach { pc.addIceCandidate(it) }
        pendingRemoteIce.clear()
    }

    internal suspend fun setRemoteDescriptionSuspend(desc: SessionDescription): Boolean {
        val pc = peerConnection ?: return false
        // Suspends until the observer given the continuation supplies the Boolean result; without
        // a peer connection it returns false at once.
        return suspendCancellableCoroutine { cont -> pc.setRemoteDescription(RemoteDescriptionObserver(cont), desc) }
    }

    internal suspend fun createOfferSdp(): String? {
        val pc = peerConnection ?: return null
        val video = _active.value?.video == true
        return suspendCancellableCoroutine { cont -> pc.createOffer(OfferSdpObserver(cont, pc), constraints(video)) }
    }

    internal suspend fun createAnswerSdp(): String? {
        val pc = peerConnection ?: return null
        val video = _active.value?.video == true
        return suspendCancellableCoroutine { cont -> pc.createAnswer(AnswerSdpObserver(cont, pc), constraints(video)) }
    }

    /**
     * Audio is always received; video is received only for a video call ("true" or "false").
     */
    private fun constraints(video: Boolean) = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
    }

    /** Factory, peer connection and local tracks for a new call. */
    private suspend fun preparePeer(video: Boolean) {
        ensureFactory()
        // Each server entry gives one IceServer per URL. Credentials are set only when both
        // username and credential are non-blank. A failed fetch gives an empty list, and the
        // connection is still created.
        val servers = chatRepo.getIceServers().getOrNull()?.iceServers.orEmpty().flatMap { dto ->
            dto.urls.map { url ->
                PeerConnection.IceServer.builder(url).apply {
                    if (!dto.username.isNullOrBlank() && !dto.credential.isNullOrBlank()) {
                        setUsername(dto.username).setPassword(dto.credential)
                    }
                }.createIceServer()
            }
        }
        val config = PeerConnection.RTCConfiguration(servers).apply {
            // Continual gathering keeps producing candidates after the first set, such as when the
            // network changes.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Reset before the new connection exists, so no leftover state from the last call applies
        // to it.
        remoteDescriptionSet = false
        iceRestarted = false
        // When the factory returns no connection, no tracks or audio mode are set up, and the
        // offer or answer that follows fails.
        val pc = factory!!.createPeerConnection(config, PeerObserver(this)) ?: return
        peerConnection = pc
        val f = factory!!
        // The track and its source are both kept, so releaseMedia can dispose each of them.
        localAudio = f.createAudioTrack("ARDAMSa0", f.createAudioSource(MediaConstraints()).also { localAudioSource = it }).also {
            pc.addTrack(it, listOf("ARDAMS"))
        }
        if (video) {
            startCamera(front = true)
            localVideo?.let { pc.addTrack(it, listOf("ARDAMS")) }
        }
        // Saves the current audio mode and speaker state before changing them, for
        // restoreAudioMode.
        enterAudioMode(video)
    }

    private fun ensureFactory() {
        if (factory != null) return
        // Runs only on the first call of the process, because the factory is kept afterwards.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
        )
        val egl = EglBase.create().also { eglBase = it }
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private fun startCamera(front: Boolean) {
        val f = factory ?: return
        val enumerator = Camera2Enumerator(context)
        // Takes the first camera whose facing matches, else any camera. With no camera at all, no
        // capturer is made, but the track is still created over the source.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: enumerator.deviceNames.firstOrNull()
        // One video source is reused by the camera and the screen capturer.
        val source = videoSource ?: f.createVideoSource(false).also { videoSource = it }
        if (name != null) {
            val capturer = enumerator.createCapturer(name, null)
            val helper = SurfaceTextureHelper.create("CallCapture", eglBase?.eglBaseContext)
            capturer.initialize(helper, context, source.capturerObserver)
            // Requests 1280x720 at 30 fps; a failure to start is swallowed.
            runCatching { capturer.startCapture(1280, 720, 30) }
            videoCapturer = capturer
            captureHelper = helper
        }
        // The track is created once per call and survives capturer switches.
        if (localVideo == null) localVideo = f.createVideoTrack("ARDAMSv0", source)
    }

    private fun stopCapturer() {
        // Each step is guarded on its own, so one failure does not skip the rest.
        runCatching { videoCapturer?.stopCapture() }
        runCatching { videoCapturer?.dispose() }
        videoCapturer = null
        runCatching { captureHelper?.dispose() }
        captureHelper = null
    }

    private fun releaseMedia() {
        // Order: views are unbound before the tracks they draw are disposed, and the capturer
        // stops before its source is disposed. The signalling flags and ICE lists are reset last,
        // so the next call starts empty.
        unbindRenderers()
        restoreAudioMode()
        stopCapturer()
        runCatching { localVideo?.dispose() }
        localVideo = null
        runCatching { localAudio?.dispose() }
        localAudio = null
        runCatching { localAudioSource?.dispose() }
        localAudioSource = null
        runCatching { videoSource?.dispose() }
        videoSource = null
        remoteVideo = null
        backgroundBlur = null
        peerConnection?.let { pc -> runCatching { pc.close(); pc.dispose() } }
        peerConnection = null
        remoteDescriptionSet = false
        pendingRemoteIce.clear()
        pendingLocalIce.clear()
    }

    private fun failCall(message: String) {
        _error.value = message
        val a = _active.value
        if (a != null && a.callId > 0) scope.launch { chatRepo.endCall(a.callId) }
        hangUpLocal(notifyPeer = false, emitEnded = true)
    }

    private fun isBusy() = !isIdle(_uiState.value)

    private fun isIdle(st: CallUiState) = st == CallUiState.Idle || st == CallUiState.Ended

    // ---- in-call controls ----

    fun toggleMicMuted() {
        val a = _active.value ?: return
        _active.value = a.copy(micMuted = !a.micMuted)
        // a is the state before the toggle. Example: micMuted was false, so the call is now muted
        // and the track gets setEnabled(false).
        localAudio?.setEnabled(a.micMuted)
    }

    fun toggleLocalVideo() {
        val a = _active.value ?: return
        val on = !a.localVideoEnabled
        // Turning video on restarts the camera with the current facing. Turning it off stops the
        // capturer but keeps the track, disabled, and turns the torch flag off.
        if (on) startCamera(a.frontCamera) else stopCapturer()
        localVideo?.setEnabled(on)
        _active.value = a.copy(localVideoEnabled = on, torchOn = if (on) a.torchOn else false)
        rebindRenderers()
    }

    fun flipCamera() {
        // Only a camera capturer can switch, so during screen sharing this does nothing.
        val capturer = videoCapturer as? CameraVideoCapturer ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The torch flag is cleared because the torch belongs to the back camera only.
                _active.value = _active.value?.copy(frontCamera = isFrontCamera, torchOn = false)
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                toast("Не удалось переключить камеру")
            }
        })
    }

    /** The torch of the back camera (the one the call films with). */
    fun toggleTorch() {
        val a = _active.value ?: return
        // Only while the back camera films. With no back-facing camera, first throws, and the
        // failure shows the toast.
        if (a.frontCamera) return
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        val on = !a.torchOn
        val ok = runCatching {
            val id = cm.cameraIdList.first {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }
            cm.setTorchMode(id, on)
        }.isSuccess
        if (ok) _active.value = a.copy(torchOn = on) else toast("Вспышка недоступна")
    }

    fun toggleBlur() {
        val a = _active.value ?: return
        val on = !a.blurOn
        (backgroundBlur ?: BackgroundBlur().also { backgroundBlur = it }).enabled = on
        _active.value = a.copy(blurOn = on)
    }

    /** Starts screen sharing through the shell's consent request, or stops it. */
    fun toggleScreenShare() {
        val a = _active.value ?: return
        if (a.screenSharing) stopScreenShare() else _screenSharePermissionRequests.tryEmit(Unit)
    }

    /** The consent result from the shell. */
    fun onMediaProjectionResult(resultCode: Int, data: Intent?) {
        val a = _active.value ?: return
        // A cancelled consent or missing data shows a toast and changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            toast("Демонстрация экрана отменена")
            return
        }
        scope.launch { MediaProjectionResultAction(a, this@CallManager, data).run() }
    }

    /** Replaces the camera with the screen capturer on the same video source. */
    internal fun startScreenCapturer(intent: Intent) {
        // Throws when no factory exists, that is, before any call has prepared one.
        val f = factory ?: error("no call")
        stopCapturer()
        // Reuses the call's source when there is one; an audio-only call gets a new screencast
        // source.
        val source = videoSource ?: f.createVideoSource(true).also { videoSource = it }
        val capturer = ScreenCapturerAndroid(intent, null)
        val helper = SurfaceTextureHelper.create("ScreenCapture", eglBase?.eglBaseContext)
        capturer.initialize(helper, context, source.capturerObserver)
        // Screen frames are requested at 15 fps.
        capturer.startCapture(1280, 720, 15)
        videoCapturer = capturer
        captureHelper = helper
        // An audio-only call has no video track yet; one is created here and added to the
        // connection.
        if (localVideo == null) {
            localVideo = f.createVideoTrack("ARDAMSv0", source).also { t -> peerConnection?.addTrack(t, listOf("ARDAMS")) }
        }
        localVideo?.setEnabled(true)
    }

    /** Back from the screen to the camera. */
    fun stopScreenShare() {
        val a = _active.value
        // The service and capturer are stopped even when no call exists.
        ScreenShareService.stop(context)
        stopCapturer()
        if (a == null) return
        if (a.video) startCamera(a.frontCamera)
        // An audio-only call goes back to no local video, because localVideoEnabled becomes
        // a.video, which is false.
        _active.value = a.copy(screenSharing = false, localVideoEnabled = a.video)
    }

    fun setAudioRoute(route: CallAudioRoute) {
        val am = audioManager
        if (am != null) {
            // SCO runs only for BLUETOOTH; EARPIECE turns both SCO and the speaker off. Without an
            // audio manager only the state changes.
            if (route == CallAudioRoute.BLUETOOTH) am.startBluetoothSco() else am.stopBluetoothSco()
            am.isBluetoothScoOn = route == CallAudioRoute.BLUETOOTH
            am.isSpeakerphoneOn = route == CallAudioRoute.SPEAKER
        }
        _active.value = _active.value?.copy(audioRoute = route)
    }

    fun isBluetoothAudioAvailableForUi(): Boolean =
        audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any {
            // Counts both SCO and A2DP Bluetooth outputs.
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        } == true

    /**
     * Filled by enterAudioMode and written back by restoreAudioMode; before any call they hold
     * MODE_NORMAL and speaker off.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false

    private fun enterAudioMode(video: Boolean) {
        val am = audioManager ?: return
        savedAudioMode = am.mode
        savedSpeaker = am.isSpeakerphoneOn
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // The speaker is on for video calls, which matches ActiveCall's default route of SPEAKER
        // for video.
        am.isSpeakerphoneOn = video
    }

    private fun restoreAudioMode() {
        val am = audioManager ?: return
        am.isSpeakerphoneOn = savedSpeaker
        am.mode = savedAudioMode
    }

    // ---- video views, minimize, picture-in-picture ----

    /** Draws the local and remote tracks into the call screen's views (swapped on request). */
    fun bindRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        // Unbinding first keeps a track from feeding the same view twice.
        unbindRenderers()
        val egl = eglBase
        listOfNotNull(local, remote).forEach { v ->
            if (egl != null && initializedRenderers.add(v)) runCatching { v.init(egl.eglBaseContext, null) }
        }
        localRenderer = local
        remoteRenderer = remote
        // The local view is mirrored only for the front camera.
        local?.setMirror(_active.value?.frontCamera == true)
        // Example: with swapped true, the local view shows the peer and the remote view shows our
        // camera.
        val swapped = _active.value?.videoSwapped == true
        val forLocal = if (swapped) remoteVideo else localVideo
        val forRemote = if (swapped) localVideo else remoteVideo
        local?.let { forLocal?.addSink(it) }
        remote?.let { forRemote?.addSink(it) }
    }

    fun unbindRenderers() {
        listOfNotNull(localRenderer, remoteRenderer).forEach { v ->
            localVideo?.removeSink(v)
            remoteVideo?.removeSink(v)
        }
        // Runs while the old views are still recorded, so views that are rebound keep their init;
        // any other views are forgotten.
        initializedRenderers.removeAll { it !== localRenderer && it !== remoteRenderer }
        localRenderer = null
        remoteRenderer = null
    }

    private fun rebindRenderers() = bindRenderers(localRenderer, remoteRenderer)

    internal fun attachRemoteVideo(track: VideoTrack) {
        remoteVideo = track
        track.setEnabled(true)
        _active.value = _active.value?.copy(remoteVideoActive = true)
        // Posted to the main looper, so the views are only touched on the main thread, whatever
        // thread delivers the track.
        Handler(Looper.getMainLooper()).post { rebindRenderers() }
    }

    fun toggleVideoSwap() {
        val a = _active.value ?: return
        _active.value = a.copy(videoSwapped = !a.videoSwapped)
        rebindRenderers()
    }

    fun minimizeCall() {
        if (_active.value != null) _minimized.value = true
    }

    fun expandCall() {
        _minimized.value = false
    }

    fun restoreFullscreen() = expandCall()

    /** Leaving the app during a talking (or connecting) video call shrinks it to picture-in-picture. */
    fun shouldEnterPip(): Boolean {
        val a = _active.value ?: return false
        val st = _uiState.value
        // Only video calls that are Active or Connecting go to picture-in-picture.
        return a.video && (st == CallUiState.Active || st == CallUiState.Connecting)
    }

    fun setInPipMode(inPip: Boolean) {
        _inPipMode.value = inPip
    }

    internal fun toast(message: String) {
        // Posted to the main looper, so it may be called from any thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }

    /** Used where the outcome of setLocalDescription is not needed. */
    class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    /** Whether the local camera's background is to be blurred before frames are sent. */
    class BackgroundBlur {
        /**
         * Volatile, so a change made here is seen by code that reads it on another thread.
         */
        @Volatile
        var enabled: Boolean = false
    }

    companion object {
        /**
         * ENDED_SHOWN_MS is how long Ended shows before Idle. HEARTBEAT_MS is the gap between
         * checks; the first check comes one gap after the call turns Active.
         */
        private const val ENDED_SHOWN_MS = 1_500L
        private const val HEARTBEAT_MS = 5_000L
    }
}
