/*
 * Runs a mesh group call over WebRTC, with one PeerConnection per remote participant. Offers,
 * answers and ICE candidates go out through ChatRepository, while incoming signals, joins and call
 * endings arrive as WebSocketClient flows. startGroupCall or joinGroupCall checks permissions and
 * registers the call with the server, then enterCall builds the shared factory, local tracks and
 * audio routing before sending an offer to each listed peer. Maps keyed by remote user id hold the
 * connections, remote video tracks, buffered ICE and whether a remote description has been
 * applied. leaveLocal releases all of these and resets both state flows.
 */
package com.wellalix.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.GroupCallSignalDto
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.GroupCallJoinedEvent
import com.wellalix.app.data.ws.GroupCallStartedEvent
import com.wellalix.app.data.ws.WebSocketClient
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * A Hilt singleton, so this one instance holds the app's only call state, which is why both entry
 * points refuse to start while isInCall is true.
 */
@Singleton
class GroupCallController @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val chatRepo: ChatRepository,
    internal val wsClient: WebSocketClient,
    internal val tokenStorage: TokenStorage,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling the collectors started in init. The
     * per-peer maps are plain mutable maps, so all work that touches them is launched on this
     * Main-dispatched scope, including work from WebRTC observer callbacks.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Moves Idle to Connecting to Active and back to Idle through leaveLocal.
     */
    private val _uiState = MutableStateFlow<GroupCallUiState>(GroupCallUiState.Idle)
    val uiState: StateFlow<GroupCallUiState> = _uiState

    /**
     * Null whenever no call is set up. Every change replaces it with a copy so collectors see a
     * new value.
     */
    internal val _active = MutableStateFlow<ActiveGroupCall?>(null)
    val active: StateFlow<ActiveGroupCall?> = _active

    /**
     * Cleared at the start of each attempt but not by leaveLocal, so a failure message survives
     * the reset to Idle.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Comes from tokenStorage and is 0 until the first emission or while the stored id is null. It
     * filters this user out of participant lists and decides which signals are addressed here.
     */
    @Volatile
    internal var myUserId: Long = 0

    /**
     * Built once by ensureFactory and reused for later calls, because leaveLocal does not release
     * the factory or eglBase.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    private var audioManager: AudioManager? = null

    /**
     * These local media objects are created per call and disposed and nulled by leaveLocal.
     */
    private var localAudio: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private var localVideo: VideoTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var captureHelper: SurfaceTextureHelper? = null

    /**
     * Keyed by remote user id. An entry is added to peerConnections and remoteDescriptionSet
     * together in ensurePeerConnection.
     */
    private val peerConnections = mutableMapOf<Long, PeerConnection>()
    private val remoteVideoTracks = mutableMapOf<Long, VideoTrack>()
    private val pendingRemoteIce = mutableMapOf<Long, MutableList<IceCandidate>>()
    private val remoteDescriptionSet = mutableMapOf<Long, Boolean>()
    private val participantNames = mutableMapOf<Long, String>()

    /**
     * Audio settings captured by enterAudioMode and put back by restoreAudioMode. The defaults
     * apply if leaving happens before any call entered audio mode.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false

    /**
     * These collectors start at construction and run for the life of the singleton scope.
     */
    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        scope.launch {
            _uiState.collect(GroupCallStateCollector(this@GroupCallController))
        }
        scope.launch {
            tokenStorage.userId.collect { myUserId = it ?: 0L }
        }
        scope.launch {
            // Each signal is handled to completion before the next is taken, so offers, answers
            // and ICE from one peer are applied in arrival order.
            wsClient.groupCallSignal.collect { handleRemoteSignal(it) }
        }
        scope.launch {
            wsClient.groupCallJoined.collect { onPeerJoined(it) }
        }
        scope.launch {
            // Only an end event for the current call tears it down. The server already knows the
            // call ended, so nothing is sent back.
            wsClient.groupCallEnded.collect { ended ->
                if (_active.value?.callId == ended.callId) {
                    leaveLocal(notifyServer = false)
                }
            }
        }
    }

    /**
     * Any state other than Idle and Ended counts, so Connecting already blocks a second start or
     * join.
     */
    fun isInCall(): Boolean {
        val state = _uiState.value
        return state != GroupCallUiState.Idle && state != GroupCallUiState.Ended
    }

    /**
     * Permission checks run before the state moves to Connecting, so a missing permission only
     * sets _error and leaves the state Idle.
     */
    fun startGroupCall(
        chatId: Long,
        video: Boolean,
        memberNames: Map<Long, String>,
    ) {
        if (isInCall()) return
        _error.value = null
        participantNames.clear()
        participantNames.putAll(memberNames.filterKeys { it != myUserId })

        scope.launch {
            if (!hasMicPermission()) {
                _error.value = "Нужен доступ к микрофону"
                return@launch
            }
            if (video && !hasCameraPermission()) {
                _error.value = "Нужен доступ к камере"
                return@launch
            }

            _uiState.value = GroupCallUiState.Connecting
            // The call type goes to the server as the string "video" or "audio".
            chatRepo.createGroupCall(chatId, if (video) "video" else "audio")
                .onSuccess { call ->
                    _active.value = ActiveGroupCall(
                        callId = call.id,
                        chatId = chatId,
                        video = video,
                        isHost = true,
                        participants = buildParticipantList(call.participants, memberNames),
                    )
                    // Offers go to the participant ids the server returned, not to the local
                    // member map.
                    enterCall(call.id, call.participants, video, isHost = true)
                }
                .onFailure {
                    // On failure the server message, or a fixed fallback, is shown and leaveLocal
                    // resets the state to Idle.
                    _error.value = it.message ?: "Не удалось начать групповой звонок"
                    leaveLocal(notifyServer = false)
                }
        }
    }

    /**
     * Mirrors startGroupCall, except that the server decides the participants and can upgrade the
     * media type.
     */
    fun joinGroupCall(callId: Long, chatId: Long, video: Boolean, memberNames: Map<Long, String>) {
        if (isInCall()) return
        _error.value = null
        participantNames.clear()
        participantNames.putAll(memberNames.filterKeys { it != myUserId })

        scope.launch {
            if (!hasMicPermission()) {
                _error.value = "Нужен доступ к микрофону"
                return@launch
            }
            if (video && !hasCameraPermission()) {
                _error.value = "Нужен доступ к камере"
                return@launch
            }

            _uiState.value = GroupCallUiState.Connecting
            chatRepo.joinGroupCall(callId)
                .onSuccess { call ->
                    val videoCall = video || call.callType == "video"
                    _active.value = ActiveGroupCall(
                        callId = call.id,
                        chatId = chatId,
                        video = videoCall,
                        isHost = false,
                        participants = buildParticipantList(call.participants, memberNames),
                    )
                    enterCall(call.id, call.participants, videoCall, isHost = false)
                }
                .onFailure {
                    _error.value = it.message ?: "Не удалось присоединиться"
                    leaveLocal(notifyServer = false)
                }
        }
    }

    /**
     * The order matters. createLocalTracks needs the factory, and the tracks must exist before
     * ensurePeerConnection, which only adds tracks that are already set. The joiner is the side
     * that sends offers, and existing members answer in handleRemoteSignal.
     */
    private suspend fun enterCall(callId: Long, participants: List<Long>, isVideo: Boolean, isHost: Boolean) {
        ensureFactory()
        createLocalTracks(isVideo)
        enterAudioMode(isVideo)

        // Ids that are not positive and this user's own id are skipped. Every remaining peer gets
        // an offer.
        val peers = participants.filter { it != myUserId && it > 0 }
        // Peers are handled one after another, and each ensurePeerConnection fetches ICE servers
        // again before its offer goes out.
        for (peerId in peers) {
            ensurePeerConnection(peerId, isVideo)
            createOfferTo(peerId, isVideo)
        }

        // Active is set only after every offer has been sent. Until then, onPeerJoined records
        // newcomers without creating connections.
        _uiState.value = GroupCallUiState.Active
        _active.value = _active.value?.copy(connectedAtMs = System.currentTimeMillis())
    }

    /**
     * Ignores events for other calls and this user's own join echo. An existing entry for the user
     * is replaced, so a repeated join event does not duplicate the participant.
     */
    internal fun onPeerJoined(event: GroupCallJoinedEvent) {
        val active = _active.value ?: return
        if (active.callId != event.callId || event.userId == myUserId) return
        participantNames.putIfAbsent(event.userId, "Участник")
        _active.value = active.copy(
            participants = active.participants
                .filterNot { it.userId == event.userId }
                .plus(
                    GroupCallParticipant(
                        userId = event.userId,
                        name = participantNames[event.userId] ?: "Участник",
                    )
                ),
        )
        // Only prepares a connection and sends no offer, because the newcomer's own enterCall
        // sends one, which handleRemoteSignal then answers.
        if (_uiState.value == GroupCallUiState.Active) {
            scope.launch { ensurePeerConnection(event.userId, active.video) }
        }
    }

    /**
     * Accepts signals aimed at this user or with target 0, and ignores unknown types.
     */
    internal suspend fun handleRemoteSignal(signal: GroupCallSignalDto) {
        if (signal.targetUserId != myUserId && signal.targetUserId != 0L) return
        val active = _active.value ?: return
        when (signal.type) {
            "offer" -> {
                val sdp = signal.sdp ?: return
                // An offer can come from a newcomer that has no connection here yet, so one is
                // created before the description is applied.
                ensurePeerConnection(signal.fromUserId, active.video)
                val pc = peerConnections[signal.fromUserId] ?: return
                setRemoteDescription(pc, SessionDescription(SessionDescription.Type.OFFER, sdp))
                // Marked before flushing so that later ICE from this peer is added directly
                // instead of buffered.
                remoteDescriptionSet[signal.fromUserId] = true
                flushIce(signal.fromUserId)
                // createAnswer also sets the local description before the answer SDP is sent back
                // to the offerer.
                val answer = createAnswer(pc, active.video) ?: return
                chatRepo.sendGroupCallSignal(active.callId, signal.fromUserId, "answer", answer)
            }
            "answer" -> {
                val sdp = signal.sdp ?: return
                val pc = peerConnections[signal.fromUserId] ?: return
                setRemoteDescription(pc, SessionDescription(SessionDescription.Type.ANSWER, sdp))
                remoteDescriptionSet[signal.fromUserId] = true
                flushIce(signal.fromUserId)
            }
            "ice" -> {
                // A signal without candidate text returns from the whole handler. A missing line
                // index defaults to 0.
                val candidate = IceCandidate(
                    signal.sdpMid,
                    signal.sdpMLineIndex ?: 0,
                    signal.candidate ?: return,
                )
                val pc = peerConnections[signal.fromUserId]
                // WebRTC cannot apply a candidate before the remote description is set. Candidates
                // that arrive earlier, or before any connection exists, are queued until flushIce
                // drains them.
                if (pc != null && remoteDescriptionSet[signal.fromUserId] == true) {
                    pc.addIceCandidate(candidate)
                } else {
                    pendingRemoteIce.getOrPut(signal.fromUserId) { mutableListOf() }.add(candidate)
                }
            }
        }
    }

    /**
     * callId is read before launching because leaveLocal nulls _active. runCatching ensures a
     * server error never prevents the local teardown.
     */
    fun leave() {
        val callId = _active.value?.callId
        scope.launch {
            if (callId != null) runCatching { chatRepo.leaveGroupCall(callId) }
            leaveLocal(notifyServer = false)
        }
    }

    /**
     * Same as leave, but asks the server to end the call for every participant.
     */
    fun endForAll() {
        val callId = _active.value?.callId
        scope.launch {
            if (callId != null) runCatching { chatRepo.leaveGroupCall(callId, endForAll = true) }
            leaveLocal(notifyServer = false)
        }
    }

    /**
     * Each step tolerates null fields and empty maps, so this also runs safely after a failed
     * start. The capturer is stopped before it is disposed, and tracks are disposed before their
     * sources.
     */
    internal fun leaveLocal(notifyServer: Boolean) {
        restoreAudioMode()
        try {
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
        }
        runCatching { videoCapturer?.dispose() }
        videoCapturer = null
        runCatching { captureHelper?.dispose() }
        captureHelper = null
        localVideo?.dispose()
        localVideo = null
        // Remote tracks came from the connections' receivers, so only the references are dropped
        // here.
        remoteVideoTracks.clear()
        localAudio?.dispose()
        localAudio = null
        localAudioSource?.dispose()
        localAudioSource = null
        videoSource?.dispose()
        videoSource = null
        // Each peer has its own runCatching, so one failing close does not leave the rest open.
        peerConnections.values.forEach { pc -> runCatching { pc.close(); pc.dispose() } }
        peerConnections.clear()
        pendingRemoteIce.clear()
        remoteDescriptionSet.clear()
        participantNames.clear()
        _active.value = null
        _uiState.value = GroupCallUiState.Idle
    }

    /**
     * The flag flips even when there is no local audio track. Without an active call this does
     * nothing.
     */
    fun toggleMicMuted() {
        val active = _active.value ?: return
        val muted = !active.micMuted
        _active.value = active.copy(micMuted = muted)
        localAudio?.setEnabled(!muted)
    }

    /**
     * Relies on speakerOn having been seeded by enterAudioMode, so the first toggle inverts the
     * real routing.
     */
    fun toggleSpeaker() {
        val active = _active.value ?: return
        val speaker = !active.speakerOn
        _active.value = active.copy(speakerOn = speaker)
        audioManager?.isSpeakerphoneOn = speaker
    }

    /**
     * Null until onTrack has delivered a video track for that user in the current call.
     */
    fun remoteVideoTrack(userId: Long): VideoTrack? = remoteVideoTracks[userId]

    fun handleIncomingStarted(event: GroupCallStartedEvent) {
    }

    /**
     * Drops non-positive ids and this user, and replaces blank names with the placeholder. For
     * example, ids [0, 5, myUserId] with names {5: " "} give one participant, 5, with the
     * placeholder name.
     */
    private fun buildParticipantList(
        userIds: List<Long>,
        names: Map<Long, String>,
    ): List<GroupCallParticipant> = userIds
        .filter { it > 0 && it != myUserId }
        .map { id ->
            GroupCallParticipant(
                userId = id,
                name = names[id]?.takeIf { it.isNotBlank() } ?: "Участник",
            )
        }

    /**
     * Idempotent per user. The check repeats after the suspending ICE fetch because an incoming
     * offer or a join event may have created the connection in the meantime.
     */
    private suspend fun ensurePeerConnection(remoteUserId: Long, video: Boolean) {
        if (peerConnections.containsKey(remoteUserId)) return
        val iceServers = loadIceServers()
        if (peerConnections.containsKey(remoteUserId)) return
        // Continual gathering keeps producing candidates after the first batch, and each one is
        // trickled to the peer.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // callId is captured so that late callbacks target the call this connection was made for.
        // If the call was left during the ICE fetch, no connection is created.
        val callId = _active.value?.callId ?: return
        val pc = factory!!.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                // Observer callbacks arrive off the main thread, so sending is launched on scope.
                override fun onIceCandidate(candidate: IceCandidate) {
                    scope.launch {
                        chatRepo.sendGroupCallSignal(
                            callId = callId,
                            targetUserId = remoteUserId,
                            type = "ice",
                            candidate = candidate.sdp,
                            sdpMid = candidate.sdpMid,
                            sdpMLineIndex = candidate.sdpMLineIndex,
                        )
                    }
                }

                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
                // Only video tracks are kept. The callId check drops tracks that arrive after
                // leaving or switching calls.
                override fun onTrack(transceiver: RtpTransceiver?) {
                    val track = transceiver?.receiver?.track() ?: return
                    if (track is VideoTrack) {
                        scope.launch {
                            if (_active.value?.callId == callId) attachRemoteVideo(remoteUserId, track)
                        }
                    }
                }
                override fun onSignalingChange(state: PeerConnection.SignalingState) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(channel: DataChannel?) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, streams: Array<out MediaStream>?) {}
            },
        ) ?: return

        // Both local tracks join the same stream id. Video is added only for video calls and only
        // if the camera produced a track.
        peerConnections[remoteUserId] = pc
        localAudio?.let { pc.addTrack(it, listOf("ARDAMS")) }
        if (video) localVideo?.let { pc.addTrack(it, listOf("ARDAMS")) }
        // getOrPut keeps candidates buffered before this connection existed, and false makes later
        // ICE wait for the remote description.
        pendingRemoteIce.getOrPut(remoteUserId) { mutableListOf() }
        remoteDescriptionSet[remoteUserId] = false
    }

    /**
     * Marks the matching participant hasVideo. If the user is not in the list, only the track is
     * stored, and with no active call _active stays null.
     */
    internal fun attachRemoteVideo(userId: Long, track: VideoTrack) {
        remoteVideoTracks[userId] = track
        track.setEnabled(true)
        val active = _active.value
        _active.value = active?.copy(
            participants = active.participants.map { p ->
                if (p.userId == userId) p.copy(hasVideo = true) else p
            },
        )
    }

    /**
     * If offer creation fails, nothing is sent and the peer stays without an offer.
     */
    private suspend fun createOfferTo(remoteUserId: Long, video: Boolean) {
        val pc = peerConnections[remoteUserId] ?: return
        val active = _active.value ?: return
        val sdp = createOffer(pc, video) ?: return
        chatRepo.sendGroupCallSignal(active.callId, remoteUserId, "offer", sdp)
    }

    /**
     * Applies buffered candidates in arrival order, then empties the list but keeps the entry.
     */
    private fun flushIce(remoteUserId: Long) {
        pendingRemoteIce[remoteUserId]?.forEach { peerConnections[remoteUserId]?.addIceCandidate(it) }
        pendingRemoteIce[remoteUserId]?.clear()
    }

    /**
     * Assumes ensureFactory has run. The audio track starts enabled, so the mic begins unmuted,
     * matching the micMuted default.
     */
    private fun createLocalTracks(isVideo: Boolean) {
        val audioSource = factory!!.createAudioSource(MediaConstraints())
        localAudioSource = audioSource
        localAudio = factory!!.createAudioTrack("GCAMS" + "a0", audioSource)
        localAudio?.setEnabled(true)

        if (isVideo) attachLocalCamera()
    }

    /**
     * Without camera permission the call continues audio-only. A null capturer skips initialize
     * and capture, yet the source and track are still created.
     */
    private fun attachLocalCamera() {
        if (!hasCameraPermission()) return
        videoCapturer = createCameraCapturer(preferFront = true)
        videoSource = factory!!.createVideoSource(false)
        val egl = eglBase ?: return
        captureHelper = SurfaceTextureHelper.create("GCallCapture", egl.eglBaseContext)
        videoCapturer?.initialize(captureHelper, context, videoSource!!.capturerObserver)
        // The capture size is 640x480 at 24 fps. A failure to start is ignored, leaving a track
        // with no frames.
        runCatching { videoCapturer?.startCapture(640, 480, 24) }
        localVideo = factory!!.createVideoTrack("GCAMS" + "v0", videoSource)
        localVideo?.setEnabled(true)
    }

    /**
     * Returns the first front-facing camera, otherwise the first listed device, or null when there
     * is none.
     */
    private fun createCameraCapturer(preferFront: Boolean): VideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames
        if (preferFront) {
            for (name in deviceNames) {
                if (enumerator.isFrontFacing(name)) return enumerator.createCapturer(name, null)
            }
        }
        return deviceNames.firstOrNull()?.let { enumerator.createCapturer(it, null) }
    }

    /**
     * Wraps the callback API in a suspend function that resumes with the SDP text, or null on
     * failure. The local description is set without waiting for its result.
     */
    private suspend fun createOffer(pc: PeerConnection, video: Boolean): String? {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        }
        return suspendCancellableCoroutine { cont ->
            pc.createOffer(
                object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        if (desc != null) pc.setLocalDescription(SimpleSdpObserver(), desc)
                        cont.resume(desc?.description)
                    }
                    override fun onCreateFailure(error: String?) { cont.resume(null) }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                },
                constraints,
            )
        }
    }

    /**
     * Same bridging as createOffer, applied to answering an offer that has already been set as the
     * remote description.
     */
    private suspend fun createAnswer(pc: PeerConnection, video: Boolean): String? {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        }
        return suspendCancellableCoroutine { cont ->
            pc.createAnswer(
                object : SdpObserver {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        if (desc != null) pc.setLocalDescription(SimpleSdpObserver(), desc)
                        cont.resume(desc?.description)
                    }
                    override fun onCreateFailure(error: String?) { cont.resume(null) }
                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                },
                constraints,
            )
        }
    }

    /**
     * Resumes true only on set success. Any failure callback resumes false.
     */
    private suspend fun setRemoteDescription(pc: PeerConnection, desc: SessionDescription): Boolean =
        suspendCancellableCoroutine { cont ->
            pc.setRemoteDescription(
                object : SdpObserver {
                    override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
                    override fun onCreateFailure(error: String?) { cont.resume(false) }
                    override fun onSetSuccess() { cont.resume(true) }
                    override fun onSetFailure(error: String?) { cont.resume(false) }
                },
                desc,
            )
        }

    /**
     * PeerConnectionFactory.initialize must run before the builder. One EglBase context is shared
     * by the encoder, the decoder and the capture helper.
     */
    private fun ensureFactory() {
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
        )
        eglBase = EglBase.create()
        // The two flags enable the Intel VP8 encoder and H.264 High profile.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
    }

    /**
     * Any repository failure becomes an empty list. Each url of a server entry becomes its own
     * IceServer, with credentials only when both the username and the credential are non-blank.
     * For example, urls [a, b] with credentials give two credentialed servers.
     */
    private suspend fun loadIceServers(): List<PeerConnection.IceServer> = withContext(Dispatchers.IO) {
        val response = runCatching { chatRepo.getIceServers().getOrThrow() }.getOrNull()
        val servers = response?.iceServers.orEmpty()
        val iceServers = mutableListOf<PeerConnection.IceServer>()
        for (dto in servers) {
            for (url in dto.urls) {
                val builder = PeerConnection.IceServer.builder(url)
                if (!dto.username.isNullOrBlank() && !dto.credential.isNullOrBlank()) {
                    builder.setUsername(dto.username).setPassword(dto.credential)
                }
                iceServers.add(builder.createIceServer())
            }
        }
        if (iceServers.isEmpty()) {
            // Without any configured server, a single public STUN server is used, which offers no
            // relay.
            iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        }
        iceServers
    }

    /**
     * The previous mode and speaker setting are saved before being changed. Video calls start on
     * the speaker and audio calls on the earpiece, and _active mirrors the choice.
     */
    private fun enterAudioMode(isVideo: Boolean) {
        val am = audioManager ?: return
        savedAudioMode = am.mode
        savedSpeaker = am.isSpeakerphoneOn
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = isVideo
        _active.value = _active.value?.copy(speakerOn = isVideo)
    }

    /**
     * If enterAudioMode never ran, this applies the defaults: MODE_NORMAL and speaker off.
     */
    private fun restoreAudioMode() {
        val am = audioManager ?: return
        am.isSpeakerphoneOn = savedSpeaker
        am.mode = savedAudioMode
    }

    /**
     * Only checks the permission and never requests it. The UI has to obtain it before a call
     * starts.
     */
    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Ignores every result. It is used where the outcome of setLocalDescription is not awaited.
     */
    private class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
