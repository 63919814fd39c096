/*
 * Keeps one authenticated WebSocket to the backend open while presence is allowed. It decodes each
 * incoming frame by its type tag and republishes it on a matching shared flow for the rest of the
 * app to collect. connect opens a socket under connectLock and installs a listener whose callbacks
 * act only for the socket that is current, so late events from a replaced socket are ignored.
 * Failures and abnormal closes feed scheduleReconnect, which retries with the remembered token
 * after a delay. presenceAllowed and disconnect stop that cycle. Connection state is exposed both
 * as StateFlows and as a volatile flag for lock-free checks.
 */
package com.wellalix.app.data.ws

import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.model.AnnouncementDto
import com.wellalix.app.data.model.CallDto
import com.wellalix.app.data.model.CallIceDto
import com.wellalix.app.data.model.CallSdpDto
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.GroupCallDto
import com.wellalix.app.data.model.GroupCallSignalDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.data.model.TypingEvent
import com.wellalix.app.entertainment.EntertainmentUnlockBus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A singleton, so every collector shares the same socket and flows. Events arrive on OkHttp's
 * listener thread and are pushed with tryEmit, which never suspends that thread.
 */
@Singleton
class WebSocketClient @Inject constructor(
    private val okHttpClient: OkHttpClient
) {
    /**
     * Held while connect replaces the socket and while disconnect tears it down, so those two
     * never interleave. The listener callbacks and scheduleReconnect run without it.
     */
    private val connectLock = Any()
    /** Whether a live /ws may be held; turning it off disconnects, turning it on reconnects. */
    @Volatile
    @set:JvmName("assignPresenceAllowed")
    var presenceAllowed: Boolean = false
        set(value) {
            // Stored first because ensureConnected returns early unless presenceAllowed is already
            // true.
            field = value
            if (!value) {
                // Passes false so lastToken survives, and switching presence back on can reconnect
                // without a fresh token.
                disconnect(false)
            } else {
                // With no stored token this does nothing. Otherwise it opens a socket only if none
                // is connected or connecting.
                ensureConnected(lastToken)
            }
        }

    /** The form most callers use; same as assigning [presenceAllowed]. */
    fun setPresenceAllowed(allowed: Boolean) {
        presenceAllowed = allowed
    }

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. coerceInputValues
     * turns nulls or unknown enum values into the property's default where one exists. isLenient
     * accepts loosely formatted JSON such as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    /**
     * The socket whose callbacks count. Listeners compare against it by identity to drop events
     * from sockets that were replaced.
     */
    private var webSocket: WebSocket? = null
    /**
     * At most one delayed reconnect is pending. Each new schedule and each connect cancels the
     * previous one.
     */
    private var reconnectJob: Job? = null
    /**
     * The last non-blank token given to connect or ensureConnected, reused by reconnects and by
     * presence toggling. disconnect(true) or a revoke-like close clears it, which stops further
     * retries.
     */
    private var lastToken: String? = null
    /**
     * Hosts only the delayed reconnect coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * These event flows have no replay, so tryEmit with no collector drops the event. If a
     * collector lags until the extra buffer fills, tryEmit returns false and the event is lost.
     * The buffer sizes set how far a collector may fall behind.
     */
    private val _messages = MutableSharedFlow<MessageDto>(extraBufferCapacity = 64)
    val messages: SharedFlow<MessageDto> = _messages

    private val _messageUpdates = MutableSharedFlow<MessageDto>(extraBufferCapacity = 64)
    val messageUpdates: SharedFlow<MessageDto> = _messageUpdates

    private val _typing = MutableSharedFlow<TypingEvent>(extraBufferCapacity = 16)
    val typing: SharedFlow<TypingEvent> = _typing

    private val _userPresence = MutableSharedFlow<UserPresenceEvent>(extraBufferCapacity = 32)
    val userPresence: SharedFlow<UserPresenceEvent> = _userPresence

    private val _messageReads = MutableSharedFlow<MessageReadEvent>(extraBufferCapacity = 32)
    val messageReads: SharedFlow<MessageReadEvent> = _messageReads

    private val _messageDeleted = MutableSharedFlow<MessageDeletedEvent>(extraBufferCapacity = 32)
    val messageDeleted: SharedFlow<MessageDeletedEvent> = _messageDeleted

    private val _chatDeleted = MutableSharedFlow<ChatDeletedEvent>(extraBufferCapacity = 16)
    val chatDeleted: SharedFlow<ChatDeletedEvent> = _chatDeleted

    /**
     * Uses the ChatDeletedEvent type too, but on its own flow, so removal from a chat can be told
     * apart from deletion of the chat.
     */
    private val _kicked = MutableSharedFlow<ChatDeletedEvent>(extraBufferCapacity = 16)
    val kicked: SharedFlow<ChatDeletedEvent> = _kicked

    private val _chatUpdated = MutableSharedFlow<ChatDto>(extraBufferCapacity = 16)
    val chatUpdated: SharedFlow<ChatDto> = _chatUpdated

    private val _announcements = MutableSharedFlow<AnnouncementDto>(extraBufferCapacity = 4)
    val announcements: SharedFlow<AnnouncementDto> = _announcements

    /**
     * Fires on every successful open, the first one included, so collectors can resync state
     * missed while offline.
     */
    private val _reconnected = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val reconnected: SharedFlow<Unit> = _reconnected

    /**
     * Raw JSON objects, passed through undecoded.
     */
    private val _durakStates = MutableSharedFlow<JsonObject>(extraBufferCapacity = 16)
    val durakStates: SharedFlow<JsonObject> = _durakStates

    /**
     * Becomes true only in onOpen. connecting, by contrast, stays true across failures while a
     * retry is pending, so observers see a retry in progress rather than a plain disconnect.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /** True while a connect handshake or automatic reconnect is in progress. */
    private val _connecting = MutableStateFlow(false)
    val connecting: StateFlow<Boolean> = _connecting

    /** Lock-free view of the connection state (mirrors `_connected`). */
    @Volatile
    private var isConnectedFlag: Boolean = false

    val isConnected: Boolean get() = isConnectedFlag

    private val _incomingCalls = MutableSharedFlow<CallDto>(extraBufferCapacity = 8)
    val incomingCalls: SharedFlow<CallDto> = _incomingCalls

    private val _callAnswers = MutableSharedFlow<CallDto>(extraBufferCapacity = 8)
    val callAnswers: SharedFlow<CallDto> = _callAnswers

    private val _callEnded = MutableSharedFlow<CallDto>(extraBufferCapacity = 8)
    val callEnded: SharedFlow<CallDto> = _callEnded

    private val _callIce = MutableSharedFlow<CallIceDto>(extraBufferCapacity = 64)
    val callIce: SharedFlow<CallIceDto> = _callIce

    private val _callSdp = MutableSharedFlow<CallSdpDto>(extraBufferCapacity = 8)
    val callSdp: SharedFlow<CallSdpDto> = _callSdp

    private val _viewOnceOpened = MutableSharedFlow<ViewOnceOpenedEvent>(extraBufferCapacity = 32)
    val viewOnceOpened: SharedFlow<ViewOnceOpenedEvent> = _viewOnceOpened

    private val _groupCallStarted = MutableSharedFlow<GroupCallStartedEvent>(extraBufferCapacity = 8)
    val groupCallStarted: SharedFlow<GroupCallStartedEvent> = _groupCallStarted

    private val _groupCallJoined = MutableSharedFlow<GroupCallJoinedEvent>(extraBufferCapacity = 16)
    val groupCallJoined: SharedFlow<GroupCallJoinedEvent> = _groupCallJoined

    private val _groupCallEnded = MutableSharedFlow<GroupCallEndedEvent>(extraBufferCapacity = 8)
    val groupCallEnded: SharedFlow<GroupCallEndedEvent> = _groupCallEnded

    private val _groupCallSignal = MutableSharedFlow<GroupCallSignalDto>(extraBufferCapacity = 64)
    val groupCallSignal: SharedFlow<GroupCallSignalDto> = _groupCallSignal

    /**
     * Carries the reason text. It is emitted both for session frames and for abnormal closes whose
     * reason looks like a revoke.
     */
    private val _sessionRevoked = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val sessionRevoked: SharedFlow<String> = _sessionRevoked

    /** Новые статусы. */
    private val _statusCreated = MutableSharedFlow<StatusDto>(extraBufferCapacity = 16)
    val statusCreated: SharedFlow<StatusDto> = _statusCreated

    /**
     * Opens a fresh socket for token. With forceReplace true (the default, used by reconnects),
     * any existing or pending socket is closed first. With false, the call does nothing while
     * connected or connecting, which is how ensureConnected avoids duplicate sockets.
     */
    fun connect(token: String, forceReplace: Boolean = true) {
        // A blank token is ignored outright and does not overwrite lastToken.
        if (token.isBlank()) return
        // Stored before the presence check so that a later presenceAllowed = true can connect with
        // it.
        lastToken = token
        if (!presenceAllowed) {
            android.util.Log.i("QchatWS", "Skip connect — presence not allowed (app in background)")
            // Clears a connecting state that an earlier failure may have left set.
            synchronized(connectLock) { _connecting.value = false }
            return
        }
        synchronized(connectLock) {
            if (!forceReplace && (isConnectedFlag || _connecting.value)) return
            // Cancels any pending retry so it cannot replace the socket opened below.
            reconnectJob?.cancel()
            // Close errors are swallowed. The old socket's later callbacks are filtered out by the
            // identity checks in the listener.
            runCatching { webSocket?.close(1000, "replace") }
            webSocket = null
            isConnectedFlag = false
            _connected.value = false
            _connecting.value = true
            // The token travels as a query parameter on the socket URL.
            val url = "${BackendUrl.ws}?token=$token"
            val request = Request.Builder().url(url).build()
            webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Presence may have been switched off during the handshake. In that case the
                // socket is closed at once, and the flags are reset only if this socket is still
                // the current one.
                if (!presenceAllowed) {
                    runCatching { ws.close(1000, "presence_off") }
                    if (webSocket === ws) {
                        isConnectedFlag = false
                        _connected.value = false
                        _connecting.value = false
                    }
                    return
                }
                isConnectedFlag = true
                _connected.value = true
                _connecting.value = false
                android.util.Log.i("QchatWS", "Connected")
                _reconnected.tryEmit(Unit)
            }
            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    // Every frame is a WsEnvelope. A type not listed below falls through the when
                    // and is ignored, and most branches also return early on a null payload.
                    val envelope = json.decodeFromString<WsEnvelope>(text)
                    when (envelope.type) {
                        "typing" -> {
                            // Decoded without runCatching, so a bad payload throws, and the outer
                            // catch logs it and skips the rest of this frame.
                            val e = envelope.payload ?: return
                            _typing.tryEmit(json.decodeFromJsonElement<TypingEvent>(e))
                        }
                        "durak_state" -> {
                            val p = envelope.payload ?: return
                            // Only objects are forwarded; any other payload is dropped.
                            if (p is JsonObject) {
                                _durakStates.tryEmit(p)
                            }
                        }
                        "announcement" -> {
                            val e = envelope.payload ?: return
                            // Announcement and call payloads are decoded inside runCatching and
                            // logged on failure, so a bad one never reaches the outer catch.
                            runCatching { json.decodeFromJsonElement<AnnouncementDto>(e) }
                                .onSuccess { _announcements.tryEmit(it) }
                                .onFailure { err -> android.util.Log.w("QchatWS", "bad announcement", err) }
                        }
                        "call_offer" -> {
                            val e = envelope.payload ?: return
                            runCatching { json.decodeFromJsonElement<CallDto>(e) }
                                .onSuccess { _incomingCalls.tryEmit(it) }
                                .onFailure { err -> android.util.Log.w("QchatWS", "bad call_offer", err) }
                        }
                        "call_answer" -> {
                            val e = envelope.payload ?: return
                            runCatching { json.decodeFromJsonElement<CallDto>(e) }
                                .onSuccess { _callAnswers.tryEmit(it) }
                                .onFailure { err -> android.util.Log.w("QchatWS", "bad call_answer", err) }
                        }
                        "call_ended" -> {
                            val e = envelope.payload ?: return
                            runCatching { json.decodeFromJsonElement<CallDto>(e) }
                                .onSuccess { _callEnded.tryEmit(it) }
                                .onFailure { err -> android.util.Log.w("QchatWS", "bad call_ended", err) }
                        }
                        "call_ice" -> {
                            val e = envelope.payload ?: return
                            runCatching { json.decodeFromJsonElement<CallIceDto>(e) }
                                .onSuccess { _callIce.tryEmit(it) }
                                .onFailure { err -> android.util.Log.w("QchatWS", "bad call_ice", err) }
                        }
                        "call_sdp" -> {
                            val e = envelope.payload ?: return
                            runCatching { json.decodeFromJsonElement<CallSdpDto>(e) }
                                .onSuccess { _callSdp.tryEmit(it) }
                                .onFailure { err -> android.util.Log.w("QchatWS", "bad call_sdp", err) }
                        }
                        "message_view_once_opened" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            // Each id must be present and numeric (see jsonObjectLong), or the
                            // whole event is dropped.
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            val messageId = obj.jsonObjectLong("messageId") ?: return
                            val userId = obj.jsonObjectLong("userId") ?: return
                            _viewOnceOpened.tryEmit(ViewOnceOpenedEvent(chatId, messageId, userId))
                        }
                        "status_created" -> {
                            val e = envelope.payload ?: return
                            // Decode failures here are dropped without logging.
                            runCatching { json.decodeFromJsonElement<StatusDto>(e) }
                                .onSuccess { _statusCreated.tryEmit(it) }
                        }
                        "group_call_started" -> {
                            val e = envelope.payload ?: return
                            runCatching {
                                val obj = e.jsonObject
                                // The return leaves onMessage from inside the inline runCatching
                                // when chatId is absent or not numeric. A non-object payload makes
                                // jsonObject throw, and the event is dropped silently.
                                val chatId = obj["chatId"]?.toString()?.trim()?.toLongOrNull() ?: return
                                // The call comes from a nested call field when present. Otherwise
                                // the whole payload is decoded as the GroupCallDto.
                                val call = json.decodeFromJsonElement<GroupCallDto>(obj["call"] ?: e)
                                _groupCallStarted.tryEmit(GroupCallStartedEvent(chatId, call))
                            }
                        }
                        "group_call_joined" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            val callId = obj.jsonObjectLong("callId") ?: return
                            val userId = obj.jsonObjectLong("userId") ?: return
                            _groupCallJoined.tryEmit(GroupCallJoinedEvent(chatId, callId, userId))
                        }
                        "group_call_signal" -> {
                            val e = envelope.payload ?: return
                            _groupCallSignal.tryEmit(json.decodeFromJsonElement<GroupCallSignalDto>(e))
                        }
                        "group_call_ended" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            val callId = obj.jsonObjectLong("callId") ?: return
                            _groupCallEnded.tryEmit(GroupCallEndedEvent(chatId, callId))
                        }
                        "entertainment_unlocked" -> {
                            val p = envelope.payload ?: return
                            // A missing or non-string inviteeName still signals the bus, with an
                            // empty name.
                            val inviteeName = ((p as? JsonObject)?.get("inviteeName") as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
                            EntertainmentUnlockBus.signal(inviteeName)
                        }
                        "new_message" -> {
                            val e = envelope.payload ?: return
                            val msg = json.decodeFromJsonElement<MessageDto>(e)
                            _messages.tryEmit(msg)
                        }
                        "message_edited", "message_reaction" -> {
                            val e = envelope.payload ?: return
                            // Edits and reactions both arrive as the full updated message and
                            // share one flow.
                            val msg = json.decodeFromJsonElement<MessageDto>(e)
                            _messageUpdates.tryEmit(msg)
                        }
                        "message_deleted" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            val messageId = obj.jsonObjectLong("messageId") ?: return
                            _messageDeleted.tryEmit(MessageDeletedEvent(chatId, messageId))
                        }
                        "chat_deleted" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            _chatDeleted.tryEmit(ChatDeletedEvent(chatId))
                        }
                        "kicked" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            _kicked.tryEmit(ChatDeletedEvent(chatId))
                        }
                        "invite_welcome" -> { }
                        "chat_updated" -> {
                            val e = envelope.payload ?: return
                            runCatching { json.decodeFromJsonElement<ChatDto>(e) }
                                .onSuccess { _chatUpdated.tryEmit(it) }
                        }
                        "message_read" -> {
                            val e = envelope.payload ?: return
                            val obj = e
                            val chatId = obj.jsonObjectLong("chatId") ?: return
                            val userId = obj.jsonObjectLong("userId") ?: return
                            val messageId = obj.jsonObjectLong("messageId") ?: return
                            _messageReads.tryEmit(MessageReadEvent(chatId, userId, messageId))
                        }
                        "user_presence" -> {
                            val e = envelope.payload ?: return
                            val obj = e.let { it as? JsonObject } ?: return
                            val userId = obj.jsonObjectLong("userId") ?: return
                            // Only an unquoted JSON true gives true. false, a missing key or any
                            // other value gives false.
                            val isOnline = obj["isOnline"]?.toString()?.toBooleanStrictOrNull()
                                ?: (obj["isOnline"]?.toString() == "true")
                            // The string's content, not its JSON text (which kept the quotes).
                            val lastSeen = (obj["lastSeen"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
                            _userPresence.tryEmit(UserPresenceEvent(userId, isOnline, lastSeen))
                        }
                        "session_revoked", "session_kicked" -> {
                            // Needs no payload. A missing reason or a non-object payload falls
                            // back to terminated.
                            val reason = ((envelope.payload as? JsonObject)?.get("reason") as? JsonPrimitive)?.contentOrNull?.trim() ?: "terminated"
                            _sessionRevoked.tryEmit(reason)
                        }
                    }
                } catch (e: Exception) {
                    // Ignore malformed messages
                    android.util.Log.w("QchatWS", "Parse error: $e")
                }
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // Only the current socket's failure is handled. When webSocket is null, as after
                // disconnect, the failure is still processed.
                if (webSocket != null && webSocket !== ws) {
                    android.util.Log.i("QchatWS", "Ignore failure of replaced socket: ${t.message}")
                    return
                }
                isConnectedFlag = false
                _connected.value = false
                // Stays true when a retry will follow, so observers see reconnecting rather than
                // idle.
                _connecting.value = presenceAllowed && lastToken != null
                android.util.Log.w("QchatWS", "WS failure: ${t.message}")
                // scheduleReconnect itself checks presence and the token before arming a retry.
                scheduleReconnect()
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (webSocket != null && webSocket !== ws) return
                isConnectedFlag = false
                _connected.value = false
                // Code 1000 is a normal close, which this class uses for replace, presence_off and
                // disconnect. Such a close only resets the flags and never retries.
                if (code != 1000) {
                    // Example: code 4000 with reason Session_Revoked matches case-insensitively.
                    // It emits that reason and clears lastToken, so scheduleReconnect and
                    // ensureConnected(null) have no token to retry with.
                    val looksLikeRevoke = reason.contains("terminated", ignoreCase = true) ||
                        reason.contains("session_revoked", ignoreCase = true) ||
                        reason.contains("session_kicked", ignoreCase = true)
                    if (looksLikeRevoke) {
                        // A blank reason is reported as terminated.
                        _sessionRevoked.tryEmit(reason.ifBlank { "terminated" })
                        lastToken = null
                        _connecting.value = false
                    } else {
                        // Other server/proxy drops: keep retrying silently.
                        _connecting.value = presenceAllowed && lastToken != null
                        scheduleReconnect()
                    }
                }
            }
            })
        }
    }

    /**
     * Connects only if nothing is connected or connecting. A null token falls back to lastToken,
     * and with neither the call returns without effect. The token is remembered even when presence
     * is off.
     */
    fun ensureConnected(token: String?) {
        val tok = token ?: lastToken ?: return
        lastToken = tok
        if (!presenceAllowed) return
        connect(tok, forceReplace = false)
    }

    fun sendTyping(chatId: Long, isTyping: Boolean) {
        // Uses the same envelope shape as incoming frames. chatId and isTyping are inserted as a
        // bare number and boolean.
        val payload = """{"type":"typing","payload":{"chatId":$chatId,"userId":0,"isTyping":$isTyping}}"""
        // When webSocket is null the frame is dropped, and the result of send is ignored.
        webSocket?.send(payload)
    }

    /**
     * Stops the socket and any pending retry. clearToken true (the default) also forgets
     * lastToken, so nothing reconnects until a new token arrives. The presence setter passes false
     * to keep it.
     */
    fun disconnect(clearToken: Boolean = true) {
        synchronized(connectLock) {
            reconnectJob?.cancel()
            // Closes with code 1000, so the listener's onClosed does not schedule a retry.
            webSocket?.close(1000, "")
            webSocket = null
            isConnectedFlag = false
            _connected.value = false
            _connecting.value = false
            if (clearToken) lastToken = null
        }
    }

    /**
     * Each call replaces the pending job, so repeated failures still lead to a single attempt 2.5
     * s after the last one.
     */
    private fun scheduleReconnect() {
        if (!presenceAllowed) return
        val token = lastToken ?: return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(2500)
            if (!presenceAllowed) return@launch
            // Skips the attempt if a socket came up meanwhile, or if the token was changed or
            // cleared (for example by a revoke) after the job was scheduled.
            if (!isConnectedFlag && lastToken == token) {
                android.util.Log.i("QchatWS", "Reconnecting…")
                // forceReplace defaults to true, so any half-open socket is replaced.
                connect(token)
            }
        }
    }
}


/**
 * Reads key as a Long whether it was sent as a number or a string: 42 and "42" both give 42. A
 * non-object receiver, a missing key or non-numeric text gives null.
 */
private fun JsonElement.jsonObjectLong(key: String): Long? {
    val obj = this as? JsonObject ?: return null
    val el = obj[key] ?: return null
    return el.toString().trim('"').toLongOrNull()
}
