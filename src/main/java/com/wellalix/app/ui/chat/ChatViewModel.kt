package com.wellalix.app.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.crypto.E2ECrypto
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ChatWallpaperOverride
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ChatPresenceRequest
import com.wellalix.app.data.model.ForwardMessageRequest
import com.wellalix.app.data.model.LinkPreviewDto
import com.wellalix.app.data.model.MessageCommentDto
import com.wellalix.app.data.model.SendGiftRequest
import com.wellalix.app.data.model.StarsGiftRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.PinMessageRequest
import com.wellalix.app.data.model.SetReactionRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.model.VotePollRequest
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.GroupCallStartedEvent
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.media.MediaDownloadManager
import com.wellalix.app.media.MediaGallerySaver
import com.wellalix.app.notify.MessageSyncBus
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.components.OfficialAccounts
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.chat.claimQpayCheck as claimQpayCheckBody
import com.wellalix.app.update.AppUpdateManager
import com.wellalix.app.update.UpdateDownloadUiState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.Instant
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Collector that flushes pending outgoing messages on each emission, then reloads messages.
 */
internal class FlushPendingCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Unit> {
    /**
     * Flushes the queue, then reloads the message list whether or not any send succeeded.
     */
    override suspend fun emit(value: Unit) {
        viewModel.chatRepo.flushPending(
            onSuccess = { localId, server ->
                if (server.chatId == viewModel.chatId) {
                    viewModel._pendingIds.value = viewModel._pendingIds.value - localId
                    viewModel._failedIds.value = viewModel._failedIds.value - localId

                    val existing = viewModel._messages.value.find { it.id == localId }
                    // The local copy may be absent, so existing can be null here.
                    val preserved = viewModel.preserveOutgoingRead(existing, viewModel.decryptIfNeeded(server))
                    val withoutLocal = viewModel._messages.value.filter { it.id != localId }
                    // The server copy may already be listed, for example from an earlier echo, so
                    // it is merged into that entry instead of appended, keeping ids unique.
                    val updated = if (withoutLocal.any { it.id == preserved.id }) {
                        withoutLocal.map { existing ->
                            if (existing.id == preserved.id) viewModel.preserveOutgoingRead(existing, preserved) else existing
                        }
                    } else {
                        withoutLocal + preserved
                    }

                    // Re-sorted because the server copy's createdAt can place it elsewhere.
                    viewModel._messages.value = updated.sortedBy { it.createdAt }
                    viewModel.publishToChatList(preserved)
                } else {
                    // Sends for other chats update only the chat list, not this screen.
                    viewModel.publishToChatList(server)
                }
            },
            onDrop = { localId, chatId ->
                if (chatId != viewModel.chatId) return@flushPending
                viewModel._pendingIds.value = viewModel._pendingIds.value - localId
                viewModel._failedIds.value = viewModel._failedIds.value + localId
            }
        )
        viewModel.loadMessages()
    }
}

/** A retry flush's answers go to the screen through the handlers of this package (suspend, as flushPending takes them). */
internal fun onRetrySent(vm: ChatViewModel): suspend (Long, MessageDto) -> Unit {
    val handler = RetryPendingSuccessHandler(vm)
    return { localId, msg -> handler(localId, msg) }
}

internal fun onRetryFailed(vm: ChatViewModel): suspend (Long, Long) -> Unit {
    val handler = RetryPendingFailureHandler(vm)
    return { localId, chatId -> handler(localId, chatId) }
}

/**
 * One open conversation: its messages (Room cache first, then the server, older pages on demand),
 * the live WebSocket events for it, the outgoing queue with its retries, and the message actions
 * (reply, edit, delete, forward, pin, react, readers, polls, drafts, scheduling). The collectors,
 * handlers and extension functions of this package do most of the work on its state.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val chatRepo: ChatRepository,
    internal val authRepo: AuthRepository,
    internal val api: QchatApi,
    private val wsClient: WebSocketClient,
    private val tokenStorage: TokenStorage,
    internal val updateManager: AppUpdateManager,
    internal val downloadManager: MediaDownloadManager,
    private val gallerySaver: MediaGallerySaver,
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {
    /** The route's chat id ("chat/{chatId}/{type}"); navigation may hand it over as text. */
    internal val chatId: Long = savedStateHandle.get<Any>("chatId")?.toString()?.toLongOrNull() ?: 0L
    private val prefs = AppPreferences(appContext)

    /** Upload progress of one outgoing media message (percent capped at 99 until the server answers). */
    data class UploadProgress(val messageId: Long, val progress: Int, val body: com.wellalix.app.media.ProgressRequestBody)

    /** Download/install state of the app update offered by one updates-bot message. */
    data class UpdateDownloadState(val messageId: Long, val progress: Int, val status: String)

    data class WikiResult(val title: String, val extract: String, val url: String)

    /** What the AI peer's current answer costs in stars, as its typing event announced. */
    data class QubiStarsQuote(val charge: Int, val after: Int?, val free: Boolean)

    internal val _messages = MutableStateFlow<List<MessageDto>>(emptyList())
    val messages: StateFlow<List<MessageDto>> = _messages.asStateFlow()
    internal val _pendingIds = MutableStateFlow<Set<Long>>(emptySet())
    val pendingIds: StateFlow<Set<Long>> = _pendingIds.asStateFlow()
    internal val _failedIds = MutableStateFlow<Set<Long>>(emptySet())
    val failedIds: StateFlow<Set<Long>> = _failedIds.asStateFlow()
    internal val _currentUserId = MutableStateFlow(0L)
    val currentUserId: StateFlow<Long> = _currentUserId.asStateFlow()
    internal val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder.asStateFlow()
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    internal val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    internal val _members = MutableStateFlow<List<UserDto>>(emptyList())
    val members: StateFlow<List<UserDto>> = _members.asStateFlow()
    internal val _isPrivate = MutableStateFlow(false)
    val isPrivate: StateFlow<Boolean> = _isPrivate.asStateFlow()
    internal val _isSecret = MutableStateFlow(false)
    val isSecret: StateFlow<Boolean> = _isSecret.asStateFlow()
    /** The peer's E2E public key in a secret chat, fetched when the chat's metadata arrives. */
    internal var peerPublicKey: String? = null
    private val _pinnedMessage = MutableStateFlow<MessageDto?>(null)
    val pinnedMessage: StateFlow<MessageDto?> = _pinnedMessage.asStateFlow()
    private val _pinnedForEveryone = MutableStateFlow(false)
    val pinnedForEveryone: StateFlow<Boolean> = _pinnedForEveryone.asStateFlow()

    internal val _peerUserId = MutableStateFlow<Long?>(null)
    val peerUserId: StateFlow<Long?> = _peerUserId.asStateFlow()
    internal val _peerOnline = MutableStateFlow(false)
    val peerOnline: StateFlow<Boolean> = _peerOnline.asStateFlow()
    internal val _peerLastSeen = MutableStateFlow<String?>(null)
    val peerLastSeen: StateFlow<String?> = _peerLastSeen.asStateFlow()
    internal val _peerNameColor = MutableStateFlow<String?>(null)
    val peerNameColor: StateFlow<String?> = _peerNameColor.asStateFlow()
    internal val _peerAvatarFrame = MutableStateFlow<String?>(null)
    val peerAvatarFrame: StateFlow<String?> = _peerAvatarFrame.asStateFlow()
    internal val _peerNamePlate = MutableStateFlow<String?>(null)
    val peerNamePlate: StateFlow<String?> = _peerNamePlate.asStateFlow()
    internal val _peerIsOfficial = MutableStateFlow(false)
    val peerIsOfficial: StateFlow<Boolean> = _peerIsOfficial.asStateFlow()
    internal val _peerIsSupport = MutableStateFlow(false)
    internal val _peerIsUpdates = MutableStateFlow(false)
    internal val _peerIsAuth = MutableStateFlow(false)
    /** Until when a message or typing from the peer shows them online without a presence event. */
    internal var softOnlineUntilMs = 0L
    internal var softOnlineClearJob: Job? = null

    internal val _typing = MutableStateFlow(false)
    val typing: StateFlow<Boolean> = _typing.asStateFlow()
    internal val _peerActivity = MutableStateFlow("")
    val peerActivity: StateFlow<String> = _peerActivity.asStateFlow()
    internal var peerActivityClearJob: Job? = null
    internal val _qubiStarsQuote = MutableStateFlow<QubiStarsQuote?>(null)
    val qubiStarsQuote: StateFlow<QubiStarsQuote?> = _qubiStarsQuote.asStateFlow()

    /** The newest own message id the peer has read; later own messages stay unread. */
    internal var lastReadUpToId = 0L
    internal val _forceLeave = MutableStateFlow(false)
    val forceLeave: StateFlow<Boolean> = _forceLeave.asStateFlow()
    internal val _forceLeaveReason = MutableStateFlow<String?>(null)
    val forceLeaveReason: StateFlow<String?> = _forceLeaveReason.asStateFlow()
    internal val _incomingGroupCall = MutableStateFlow<GroupCallStartedEvent?>(null)
    val incomingGroupCall: StateFlow<GroupCallStartedEvent?> = _incomingGroupCall.asStateFlow()
    internal val _updateDownload = MutableStateFlow<UpdateDownloadState?>(null)
    val updateDownload: StateFlow<UpdateDownloadState?> = _updateDownload.asStateFlow()
    internal val _uploadProgress = MutableStateFlow<UploadProgress?>(null)
    val uploadProgress: StateFlow<UploadProgress?> = _uploadProgress.asStateFlow()

    val wallpaperOverride: StateFlow<ChatWallpaperOverride> =
        WallpaperOverrideFlow(prefs.chatWallpapers, this).stateIn(viewModelScope, SharingStarted.Eagerly, ChatWallpaperOverride())

    /** Temporary ids of optimistic messages: negative, so they never meet a server id. */
    private var nextTempId = -System.currentTimeMillis()

    init {
        viewModelScope.launch { tokenStorage.userId.collect(CurrentUserCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.messages.collect(IncomingMessageCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.messageUpdates.collect(MessageUpsertCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.chatUpdated.collect(ChatMetaCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.typing.collect(TypingCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.userPresence.collect(UserPresenceCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.messageReads.collect(MessageReadCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.messageDeleted.collect(MessageDeletedCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.viewOnceOpened.collect(ViewOnceOpenedCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.chatDeleted.collect(ChatDeletedCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.kicked.collect(RemovedFromChatCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.groupCallStarted.collect(GroupCallStartedCollector(this@ChatViewModel)) }
        viewModelScope.launch { wsClient.reconnected.collect(FlushPendingCollector(this@ChatViewModel)) }
        viewModelScope.launch { MessageSyncBus.flushOutbox.collect(FlushPendingCollector(this@ChatViewModel)) }
        viewModelScope.launch { MessageSyncBus.pullMessages.collect(CachedMessagesCollector(this@ChatViewModel)) }
        viewModelScope.launch {
            // The user id comes first: echo matching and read marks compare against it.
            _currentUserId.value = tokenStorage.userId.first() ?: _currentUserId.value
            chatRepo.getChat(chatId).onSuccess { applyChatMeta(it) }
            showQueued()
            CachedMessagesCollector(this@ChatViewModel).emit(chatId)
            // The collector reloads only when the cache looks stale; opening always asks the server
            // (a live message may already fill the list while the cache is still empty).
            loadMessages()
        }
        MessageSyncBus.notifyChatOpened(chatId)
    }

    /** The screen is gone: this chat's notifications show again. */
    override fun onCleared() = MessageSyncBus.notifyChatLeft(chatId)

    /** Queued texts of this chat (from an earlier run) show as pending bubbles until the flush sends them. */
    private suspend fun showQueued() {
        val queued = chatRepo.pendingForChat(chatId)
        if (queued.isEmpty()) return
        _messages.value = (_messages.value + queued.map { p ->
            MessageDto(
                id = p.localId, chatId = chatId, senderId = _currentUserId.value, type = p.type, body = p.body,
                mediaUrl = p.mediaUrl, replyToId = p.replyToId, isEncrypted = p.isEncrypted, createdAt = p.createdAt,
            )
        }).distinctBy { it.id }.sortedWith(ChatViewModelMergeMessagesComparator<Unit>())
        _pendingIds.value = _pendingIds.value + queued.map { it.localId }
        MessageSyncBus.requestFlushOutbox()
    }

    // ---- loading ----

    private var loadJob: Job? = null

    /** Reloads the newest page; optimistic and older messages already shown stay. A running reload absorbs the request. */
    fun loadMessages() {
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            chatRepo.getMessages(chatId)
                .onSuccess { page ->
                    val fresh = page.map { decryptIfNeeded(it) }
                    val oldest = fresh.minOfOrNull { it.id } ?: Long.MAX_VALUE
                    val newest = fresh.maxOfOrNull { it.id } ?: Long.MIN_VALUE
                    // Older pages and live messages newer than the page stay; within the page's
                    // range the server's answer wins (deletes too).
                    val kept = _messages.value.filter { it.id < 0 || it.id < oldest || it.id > newest }
                    val byId = kept.associateBy { it.id }.toMutableMap()
                    fresh.forEach { byId[it.id] = preserveOutgoingRead(byId[it.id], it) }
                    _messages.value = byId.values.sortedWith(ChatViewModelMergeMessagesComparator<Unit>())
                    if (page.isEmpty()) _hasMore.value = false
                    collapseOutgoingTwins()
                }
                .onFailure { if (_messages.value.isEmpty()) _sendError.value = ApiErrors.message(it) }
            _loading.value = false
            markReadUpToNewest()
        }
    }

    /** Pages one step further back in history; an empty page means the start was reached. */
    fun loadOlderMessages() {
        if (_loadingOlder.value || !_hasMore.value) return
        viewModelScope.launch { loadOlderPage() }
    }

    private suspend fun loadOlderPage(): Boolean {
        val before = _messages.value.filter { it.id > 0 }.minOfOrNull { it.id } ?: return false
        _loadingOlder.value = true
        val page = chatRepo.getMessages(chatId, before).getOrNull()
        _loadingOlder.value = false
        if (page == null) return false
        if (page.isEmpty()) {
            _hasMore.value = false
            return false
        }
        val known = _messages.value.map { it.id }.toSet()
        _messages.value = (_messages.value + page.filter { it.id !in known }.map { decryptIfNeeded(it) })
            .sortedWith(ChatViewModelLoadOlderMessagesComparator<Unit>())
        return true
    }

    /** Pages back until [messageId] is on the list (a reply or pin target); false when history has no such message. */
    suspend fun ensureMessageLoaded(messageId: Long): Boolean {
        while (_messages.value.none { it.id == messageId }) {
            if (!_hasMore.value || !loadOlderPage()) return _messages.value.any { it.id == messageId }
        }
        return true
    }

    /** Read receipt for the newest message from others (POST chats/{id}/read). */
    private suspend fun markReadUpToNewest() {
        val me = _currentUserId.value
        val newest = _messages.value.filter { it.id > 0 && it.senderId != me }.maxOfOrNull { it.id } ?: return
        chatRepo.markRead(chatId, newest)
    }

    // ---- chat metadata ----

    /** Applies the chat's kind, pin, peer and members (styled) from a ChatDto of this chat. */
    internal fun applyChatMeta(chat: ChatDto) {
        _isPrivate.value = chat.type == "private"
        _isSecret.value = chat.isSecret
        _pinnedMessage.value = chat.pinnedMessage
        _pinnedForEveryone.value = chat.pinnedForEveryone
        val me = _currentUserId.value
        val peer = if (chat.type == "private" || chat.isSecret) {
            chat.members.firstOrNull { it.id != me } ?: _messages.value.mapNotNull(messageSender).firstOrNull { it.id != me }
        } else null
        viewModelScope.launch {
            applyMemberStyles(chat)
            if (peer == null) return@launch
            val known = _members.value.firstOrNull(PeerMatchPredicate(peer)) ?: peer
            _peerUserId.value = known.id
            _peerIsOfficial.value = OfficialAccounts.isOfficial(known)
            _peerIsSupport.value = OfficialAccounts.isSupport(known)
            _peerIsUpdates.value = OfficialAccounts.isUpdates(known)
            _peerIsAuth.value = OfficialAccounts.isAuth(known)
            if (!(_peerIsOfficial.value || _peerIsSupport.value || _peerIsUpdates.value || _peerIsAuth.value)) {
                _peerOnline.value = known.isOnline
                if (known.lastSeen != null) _peerLastSeen.value = newerIso(_peerLastSeen.value, known.lastSeen)
            }
            PeerStyleLoader(this@ChatViewModel, known).loadStyles()
            if (chat.isSecret && peerPublicKey == null) {
                peerPublicKey = runCatching { api.getPublicKey(known.id).publicKey }.getOrNull()
            }
        }
    }

    // ---- message list helpers (used by the collectors and handlers) ----

    /** Secret-chat bodies are decrypted with this device's key; what can't be read shows a lock. */
    internal fun decryptIfNeeded(m: MessageDto): MessageDto {
        if (!m.isEncrypted) return m
        val plain = runCatching { E2ECrypto.decrypt(appContext, m.body) }.getOrNull()
        return m.copy(body = plain ?: "🔒 Зашифрованное сообщение")
    }

    /** Puts [m] in place of the message with its id, or adds it in createdAt order. */
    internal fun upsertMessage(m: MessageDto) {
        val list = _messages.value
        _messages.value = if (list.any { it.id == m.id }) {
            list.map { if (it.id == m.id) preserveOutgoingRead(it, m) else it }
        } else {
            (list + preserveOutgoingRead(null, m)).sortedWith(ChatViewModelMergeMessagesComparator<Unit>())
        }
    }

    /** A server copy of an own message keeps the read state the screen already showed or the peer reported. */
    internal fun preserveOutgoingRead(existing: MessageDto?, server: MessageDto): MessageDto {
        if (server.senderId != _currentUserId.value) return server
        val readBefore = existing?.isRead == true || (server.id in 1..lastReadUpToId)
        return if (readBefore && !server.isRead) {
            server.copy(isRead = true, readCount = maxOf(server.readCount, existing?.readCount ?: 0, 1))
        } else server
    }

    /** Drops optimistic copies whose server copy is already listed (same type, text and media). */
    internal fun collapseOutgoingTwins() {
        val me = _currentUserId.value
        val list = _messages.value
        val sent = list.filter { it.id > 0 && it.senderId == me }
            .map { Triple(it.type, it.body.trim(), it.mediaUrl.orEmpty()) }.toMutableList()
        val twins = list.filter { t ->
            t.id < 0 && t.id !in _failedIds.value && sent.remove(Triple(t.type, t.body.trim(), t.mediaUrl.orEmpty()))
        }.map { it.id }.toSet()
        if (twins.isEmpty()) return
        _pendingIds.value = _pendingIds.value - twins
        _messages.value = list.filter { it.id !in twins }
    }

    /** The chat list (another screen) shows this message as its chat's last one. */
    internal fun publishToChatList(m: MessageDto) {
        val msg = if (m.chatId == 0L) m.copy(chatId = chatId) else m
        ChatNavArgs.putLastMessage(msg.chatId, msg)
        MessageSyncBus.notifyListMessage(msg)
    }

    /** A message that arrived through another call (weather card, game invite) joins the list. */
    fun ingestRemoteMessage(m: MessageDto) {
        if (m.chatId != chatId && m.chatId != 0L) return publishToChatList(m)
        upsertMessage(decryptIfNeeded(m))
        publishToChatList(m)
    }

    fun removeMessageLocally(messageId: Long) {
        _messages.value = _messages.value.filter { it.id != messageId }
        viewModelScope.launch { chatRepo.deleteCachedMessage(messageId) }
    }

    /** The later of two ISO-8601 instants (either may be missing or unparsable). */
    internal fun newerIso(a: String?, b: String?): String? {
        if (a == null) return b
        if (b == null) return a
        val ta = runCatching { Instant.parse(a) }.getOrNull()
        val tb = runCatching { Instant.parse(b) }.getOrNull()
        return when {
            ta != null && tb != null -> if (tb.isAfter(ta)) b else a
            else -> maxOf(a, b)
        }
    }

    /** A message or typing from the peer shows them online for a while, until presence says otherwise. */
    internal fun markPeerSoftOnline(at: String?) {
        if (at != null) _peerLastSeen.value = newerIso(_peerLastSeen.value, at)
        val now = System.currentTimeMillis()
        // A live "online" from the server needs no soft mark.
        if (softOnlineClearJob == null && _peerOnline.value) return
        _peerOnline.value = true
        softOnlineUntilMs = now + SOFT_ONLINE_MS
        softOnlineClearJob?.cancel()
        softOnlineClearJob = viewModelScope.launch {
            delay(SOFT_ONLINE_MS)
            _peerOnline.value = false
            softOnlineClearJob = null
        }
    }

    // ---- sending ----

    private fun newTempId(): Long = --nextTempId

    private fun optimistic(tempId: Long, type: String, body: String, replyToId: Long?, mediaUrl: String? = null, scheduledAt: String? = null) =
        MessageDto(
            id = tempId, chatId = chatId, senderId = _currentUserId.value, type = type, body = body,
            mediaUrl = mediaUrl, replyToId = replyToId, createdAt = Instant.now().toString(), scheduledAt = scheduledAt,
        )

    /** Sends a text (a reply with [replyToId], scheduled with [scheduledAt]); blank text sends nothing. */
    fun sendMessage(text: String, replyToId: Long? = null, scheduledAt: String? = null) {
        val plain = text.trim()
        if (plain.isEmpty()) return
        val tempId = newTempId()
        _messages.value = _messages.value + optimistic(tempId, "text", plain, replyToId, scheduledAt = scheduledAt)
        _pendingIds.value = _pendingIds.value + tempId
        _sendError.value = null
        viewModelScope.launch {
            val body = Ref.ObjectRef<String>().apply { element = plain }
            val encrypted = Ref.BooleanRef()
            if (_isSecret.value) {
                val key = peerPublicKey
                if (key.isNullOrBlank()) {
                    _pendingIds.value = _pendingIds.value - tempId
                    _failedIds.value = _failedIds.value + tempId
                    _sendError.value = "Секретный чат: нет ключа собеседника"
                    return@launch
                }
                val mine = E2ECrypto.publicKey(appContext) ?: E2ECrypto.ensureKeyPair(appContext)
                body.element = E2ECrypto.encryptFor(key, plain, mine)
                encrypted.element = true
            }
            sendTypedMessage("text", tempId, body, replyToId, encrypted, null, scheduledAt, plain)
        }
    }

    /** Sends a non-text message whose body is [body] (sticker, poll, media already on the server). */
    private suspend fun sendTyped(type: String, body: String, replyToId: Long?, mediaUrl: String? = null) {
        val tempId = newTempId()
        _messages.value = _messages.value + optimistic(tempId, type, body, replyToId, mediaUrl)
        _pendingIds.value = _pendingIds.value + tempId
        val ref = Ref.ObjectRef<String>().apply { element = body }
        sendTypedMessage(type, tempId, ref, replyToId, Ref.BooleanRef(), mediaUrl, null, body)
    }

    /** A failed text (not a network fault) is tried once more after a pause, through the outbox. */
    internal suspend fun retryFailedSend(tempId: Long) {
        delay(RETRY_DELAY_MS)
        if (tempId in _failedIds.value) retryAndMark(tempId)
    }

    /**
     * Flushes the outbox for [localId] (all of this chat's with null). A message still queued
     * afterwards failed again: it shows as failed, so a tap can retry it, instead of as sending.
     */
    private suspend fun retryAndMark(localId: Long?) {
        retryPendingBody(localId)
        val stuck = chatRepo.pendingForChat(chatId).map { it.localId }.filter { localId == null || it == localId }
        if (stuck.isEmpty()) return
        _pendingIds.value = _pendingIds.value - stuck.toSet()
        _failedIds.value = _failedIds.value + stuck
    }

    /** Resends one queued message (or all of this chat's with null), e.g. on a tap on a failed bubble. */
    fun retryPending(localId: Long?) {
        viewModelScope.launch { retryAndMark(localId) }
    }

    /** Resends a failed message; the answer is a note for the snackbar when it failed again. */
    suspend fun retrySend(localId: Long): String? {
        retryAndMark(localId)
        return if (localId in _failedIds.value) _sendError.value ?: "Не удалось отправить" else null
    }

    fun sendSticker(sticker: String, replyToId: Long?) {
        viewModelScope.launch { sendTyped("sticker", sticker, replyToId) }
    }

    /** Sends media that is already uploaded ([url]) as a message of [type] with [label] as its text. */
    fun sendUploadedMedia(url: String, type: String, label: String, replyToId: Long?) {
        viewModelScope.launch { sendTyped(type, label, replyToId, mediaUrl = url) }
    }

    /** Uploads [part] (POST chats/media) and sends it; failures land in the send error. */
    suspend fun sendPhoto(part: MultipartBody.Part, replyToId: Long?, mimeType: String, fileName: String, label: String, type: String) {
        val uploaded = runCatching { api.uploadChatMedia(part) }.getOrElse {
            _sendError.value = ApiErrors.message(it, "Не удалось загрузить $fileName")
            throw it
        }
        sendTyped(type, label, replyToId, mediaUrl = uploaded.url)
    }

    /** Uploads a recorded or picked file and sends it; throws when the upload fails, so the caller can keep it. */
    suspend fun sendMediaFile(
        file: File,
        mimeType: String,
        fileName: String,
        replyToId: Long?,
        durationLabel: String,
        asVideoNote: Boolean,
        messageType: String,
    ) {
        val part = MultipartBody.Part.createFormData("file", fileName, file.asRequestBody(mimeType.toMediaTypeOrNull()))
        sendPhoto(part, replyToId, mimeType, fileName, durationLabel, messageType)
    }

    /** One album item (or single file): uploaded and sent in the background. */
    internal fun sendMediaFileInternal(
        tempFile: File,
        instanceMime: String,
        outName: String,
        replyToId: Long?,
        caption: String?,
        preserveName: Boolean,
        mediaType: String,
        groupId: String?,
        albumIndex: Int?,
        viewOnce: Boolean,
    ) {
        viewModelScope.launch {
            val name = if (preserveName) outName else "${System.currentTimeMillis()}_$outName"
            val tempId = newTempId()
            runCatching {
                // The reporter reads the body it reports on, so the body goes into the ref first.
                val progressBody = Ref.ObjectRef<com.wellalix.app.media.ProgressRequestBody>()
                progressBody.element = com.wellalix.app.media.ProgressRequestBody(
                    tempFile.asRequestBody(instanceMime.toMediaTypeOrNull()),
                    UploadProgressReporter(this@ChatViewModel, tempId, progressBody),
                )
                val part = MultipartBody.Part.createFormData("file", name, progressBody.element)
                val url = api.uploadChatMedia(part).url
                val sent = api.sendMessage(
                    chatId,
                    com.wellalix.app.data.model.SendMessageRequest(
                        body = caption.orEmpty(), type = mediaType, mediaUrl = url, replyToId = replyToId,
                        mediaGroupId = groupId, albumIndex = albumIndex, isViewOnce = viewOnce,
                    ),
                )
                ingestRemoteMessage(sent)
            }.onFailure { _sendError.value = ApiErrors.message(it, "Не удалось отправить") }
            if (_uploadProgress.value?.messageId == tempId) _uploadProgress.value = null
        }
    }

    /** A poll: {"q":question,"o":[{"t":option,"v":[]}…],"a":anonymous,"m":multiple}. */
    fun sendPoll(question: String, options: List<String>, anonymous: Boolean, multiple: Boolean) {
        val body = """{"q":"${sendPollEscape(question.trim())}","o":[${options.joinToString(",", transform = PollOptionFormatter)}],"a":$anonymous,"m":$multiple}"""
        viewModelScope.launch { sendTyped("poll", body, null) }
    }

    fun votePoll(messageId: Long, optionIndex: Int) {
        viewModelScope.launch {
            runCatching { api.votePoll(chatId, messageId, VotePollRequest(optionIndex)) }
                .onSuccess { upsertMessage(decryptIfNeeded(it)) }
                .onFailure { _sendError.value = ApiErrors.message(it) }
        }
    }

    /** A QPay card (request or check) goes out as a "qpay" message whose body the card parser reads. */
    internal suspend fun sendQpayCard(body: String) {
        sendTyped("qpay", body, null)
    }

    /** The greeting an empty chat offers. */
    fun sendEmptyChatGreeting() {
        sendMessage(GREETING)
    }

    // ---- actions on messages ----

    fun editMessage(messageId: Long, newText: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch { runEditMessage(newText, messageId, onResult) }
    }

    /** Deletes each message for me or everyone; one answer for all (the first failure's text, else the last note). */
    fun deleteMessages(ids: List<Long>, forEveryone: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            var ok = true
            var note = ""
            for (id in ids) {
                runDeleteMessage(id, forEveryone) { done, detail ->
                    if (!done && ok) {
                        ok = false
                        note = detail
                    } else if (ok && detail.isNotBlank()) note = detail
                }
            }
            onResult(ok, if (ok && note.isBlank()) "Удалено" else note)
        }
    }

    /** Forwards messages of this chat into [targetChatId] (POST chats/{id}/forward). */
    fun forwardMessages(ids: List<Long>, targetChatId: Long, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val failed = ids.sorted().mapNotNull { id ->
                runCatching { api.forwardMessage(chatId, ForwardMessageRequest(targetChatId, id)) }
                    .onSuccess { ingestRemoteMessage(it) }
                    .exceptionOrNull()
            }
            if (failed.isEmpty()) onResult(true, "Переслано") else onResult(false, ApiErrors.message(failed.first()))
        }
    }

    /** Pins [messageId] (null unpins) for everyone or for me (PUT chats/{id}/message-pin). */
    fun pinMessage(messageId: Long?, forEveryone: Boolean) {
        viewModelScope.launch {
            runCatching { api.pinMessage(chatId, PinMessageRequest(messageId, forEveryone)) }
                .onSuccess { applyChatMeta(it) }
                .onFailure { _sendError.value = ApiErrors.message(it) }
        }
    }

    /** Sets or (same emoji again) takes back my reaction on a message. */
    fun toggleReaction(messageId: Long, emoji: String) {
        viewModelScope.launch {
            runCatching { api.reactMessage(chatId, messageId, SetReactionRequest(emoji)) }
                .onSuccess { upsertMessage(decryptIfNeeded(it)) }
                .onFailure { _sendError.value = ApiErrors.message(it) }
        }
    }

    /** Who has read a message (GET chats/{id}/messages/{mid}/readers); empty when it can't be known. */
    suspend fun loadReaders(messageId: Long): List<UserDto> =
        runCatching { api.getMessageReaders(chatId, messageId) }.getOrDefault(emptyList())

    /** Typing out: the peer sees "typing…" while [active]. */
    fun setTyping(active: Boolean) {
        wsClient.sendTyping(chatId, active)
    }

    /** Recording (voice, video note) shows to the peer as an activity (POST chats/{id}/presence). */
    fun setRecordingActivity(activity: String?, active: Boolean) {
        viewModelScope.launch {
            runCatching { api.sendChatPresence(chatId, ChatPresenceRequest(activity ?: "text", active)) }
        }
    }

    /** The composer's text is kept per chat until it is sent or cleared. */
    fun saveDraft(text: String) {
        viewModelScope.launch { prefs.setDraft(chatId, text) }
    }

    /** Leaves the chat or channel (POST chats/{id}/leave); the list forgets it. */
    fun leaveChat(onLeft: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            chatRepo.leaveChat(chatId)
                .onSuccess {
                    MessageSyncBus.notifyChatLeft(chatId)
                    onLeft()
                }
                .onFailure { onError(ApiErrors.message(it, "Не удалось выйти из чата")) }
        }
    }

    // ---- links, mentions, channels ----

    suspend fun fetchLinkPreview(url: String): Result<LinkPreviewDto> = runCatching { api.fetchLinkPreview(url) }

    suspend fun fetchEntityPreview(query: String): Result<LinkPreviewDto> = runCatching { api.fetchEntityPreview(query) }

    suspend fun getChannelByInvite(token: String): Result<ChannelPreviewDto> = chatRepo.getChannelByInviteToken(token)

    /** @username opens the private chat with that user; a channel's slug opens it, or its preview when I'm not in it. */
    fun openMention(
        username: String,
        onOpenChat: (Long, String, String) -> Unit,
        onPrivateChannel: (ChannelPreviewDto) -> Unit,
        onError: (String) -> Unit,
    ) {
        val name = username.removePrefix("@").trim()
        viewModelScope.launch {
            val user = runCatching { api.getUserByUsername(name) }.getOrNull()
            if (user != null) {
                chatRepo.createChat(userId = user.id)
                    .onSuccess { onOpenChat(it.id, user.displayName, it.type) }
                    .onFailure { onError(ApiErrors.message(it)) }
                return@launch
            }
            chatRepo.getChannelBySlug(name)
                .onSuccess { ch ->
                    if (ch.isMember) onOpenChat(ch.id, ch.title ?: "@$name", ch.type.ifBlank { "channel" }) else onPrivateChannel(ch)
                }
                .onFailure { onError("Пользователь @$name не найден") }
        }
    }

    /** Joins by slug or invite token, then opens the channel. */
    fun joinChannelFromPreview(key: String, onJoined: (Long, String, String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            chatRepo.joinChannel(key)
                .onSuccess { onJoined(it.id, it.title ?: "Канал", it.type) }
                .onFailure { onError(ApiErrors.message(it, "Не удалось подписаться")) }
        }
    }

    suspend fun joinChannel(
        token: String,
        onOpenChat: (Long, String, String) -> Unit,
        channelJoinPreview: androidx.compose.runtime.MutableState<ChannelPreviewDto?>,
        snackbarHostState: androidx.compose.material3.SnackbarHostState,
    ) {
        chatRepo.joinChannel(token)
            .onSuccess {
                channelJoinPreview.value = null
                onOpenChat(it.id, it.title ?: "Канал", it.type)
            }
            .onFailure { snackbarHostState.showSnackbar(ApiErrors.message(it, "Не удалось подписаться")) }
    }

    // ---- tools ----

    suspend fun translateText(text: String): String? = runCatching {
        api.toolsTranslate(mapOf("text" to text, "to" to "ru"))["text"]?.jsonPrimitive?.content
    }.getOrNull()

    suspend fun lookupWikipedia(query: String): WikiResult? = runCatching {
        val j = api.toolsWikipedia(query.trim())
        val title = j["title"]?.jsonPrimitive?.content.orEmpty()
        if (title.isBlank()) null else WikiResult(
            title,
            j["extract"]?.jsonPrimitive?.content.orEmpty(),
            j["url"]?.jsonPrimitive?.content.orEmpty(),
        )
    }.getOrNull()

    /** Opens a peer's view-once photo or video (POST chats/{id}/messages/{mid}/view-once); the answer carries its media. */
    suspend fun openViewOnce(messageId: Long): Result<MessageDto> =
        runCatching { decryptIfNeeded(api.openViewOnce(chatId, messageId)) }.onSuccess { upsertMessage(it) }

    /** Saves a message's photo or video to the phone's gallery; the answer is the snackbar's note. */
    suspend fun saveMediaToGallery(context: Context, messageId: Long): String? {
        val m = _messages.value.firstOrNull { it.id == messageId } ?: return "Сообщение не найдено"
        val url = resolveMediaUrl(m.mediaUrl) ?: return "Нет файла"
        val mime = if (m.type == "video" || m.type == "video_note") "video/mp4" else "image/jpeg"
        return when (val r = gallerySaver.saveFromUrl(url, mime, "qchat_${m.id}", m.id)) {
            is MediaGallerySaver.Result.Err -> r.message
            else -> "Сохранено в галерею"
        }
    }

    // ---- wallpaper ----

    /** Mutes this chat for [minutes] (null unmutes) on the server and in the local muted set. */
    fun muteChat(minutes: Int?, onResult: (Boolean, String) -> Unit = ChatViewModelMuteChat) {
        viewModelScope.launch { com.wellalix.app.ui.chats.muteChatAndReport(chatRepo, prefs, chatId, minutes, onResult) }
    }

    /** Mode 1 is a solid colour ([argb]), mode 2 a picture at [customPath]. */
    fun setChatWallpaper(mode: Int, argb: Int = ChatWallpaperOverride().colorArgb, customPath: String = "") {
        viewModelScope.launch { chatRepo.setChatWallpaper(chatId, ChatWallpaperOverride(mode, argb, customPath)) }
    }

    fun clearChatWallpaper() {
        viewModelScope.launch { chatRepo.clearChatWallpaper(chatId) }
    }

    // ---- QPay cards ----

    fun cancelQpayCheck(messageId: Long, body: String, onResult: (Boolean, String) -> Unit) =
        cancelQpayCheck(body, onResult, messageId)

    fun claimQpayCheck(messageId: Long, body: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch { claimQpayCheckBody(messageId, body, onResult) }
    }

    fun payQpayRequest(messageId: Long, body: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch { payQpayRequestBody(body, onResult, messageId) }
    }

    // ---- app update from the updates bot ----

    /** Follows the running download into this message's state until it ends; a ready file is installed. */
    fun observeUpdateDownload(messageId: Long, context: Context, activity: Activity?, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            when (val end = ObserveUpdateDownloadTerminal(this@ChatViewModel, Ref.BooleanRef(), messageId)()) {
                is UpdateDownloadUiState.Ready -> {
                    _updateDownload.value = UpdateDownloadState(messageId, 100, "Установка…")
                    val r = updateManager.installFromPath(context, end.apkPath, activity)
                    _updateDownload.value = null
                    onResult(r.ok, if (r.ok) "Подтвердите установку" else r.error ?: "Не удалось установить")
                }
                is UpdateDownloadUiState.Error -> {
                    _updateDownload.value = null
                    onResult(false, end.message)
                }
                else -> _updateDownload.value = null
            }
        }
    }

    fun installUpdateFromMessage(messageId: Long, context: Context, activity: Activity?, apkUrl: String?, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            InstallUpdateFromMessage(_updateDownload.value, context, this@ChatViewModel, messageId, apkUrl, onResult, activity)()
        }
    }

    fun pauseUpdateDownload(context: Context) = updateManager.pauseDownload(context)

    fun resumeUpdateDownload(context: Context, messageId: Long) {
        viewModelScope.launch { resumeUpdateDownloadBody(messageId, context, null) }
    }

    fun cancelUpdateDownload(context: Context) {
        updateManager.cancelDownload(context)
        _updateDownload.value = null
    }

    // ---- what only the message rows call ----

    /** The quick (double-tap) reaction: gives the emoji when it is being set, null when taken back. */
    fun toggleQuickReaction(m: MessageDto): String? {
        val mine = m.reactions.any { it.emoji == QUICK_REACTION && it.reactedByMe }
        toggleReaction(m.id, QUICK_REACTION)
        return if (mine) null else QUICK_REACTION
    }

    /** Voice messages played to the end; the server keeps no listened mark (server.md names no route), so it stays in this chat's state. */
    private val _listenedVoice = MutableStateFlow<Set<Long>>(emptySet())
    val listenedVoice: StateFlow<Set<Long>> = _listenedVoice.asStateFlow()
    fun markVoiceListened(messageId: Long) { _listenedVoice.value += messageId }

    /** What a stars or gift send shows as its burst. */
    data class GiftBurst(val kind: ChatBurstKind, val mode: StarsGiftBurstMode, val amount: Int)

    private fun senderOf(messageId: Long): Long =
        _messages.value.firstOrNull { it.id == messageId }?.senderId ?: error("Сообщение не найдено")

    /** Stars to the author of a message (POST stars/gift); a failure is thrown to the caller. */
    suspend fun sendStars(messageId: Long, amount: Int): GiftBurst {
        api.starsGift(StarsGiftRequest(senderOf(messageId), amount, java.util.UUID.randomUUID().toString()))
        return GiftBurst(ChatBurstKind.Stars, StarsGiftBurstMode.Send, amount)
    }

    /** A gift of the catalogue to the author of a message (POST gifts/send); its message joins the chat. */
    suspend fun sendGift(messageId: Long, giftKey: String): GiftBurst {
        val res = api.sendGift(SendGiftRequest(senderOf(messageId), giftKey))
        res.message?.let { if (it.chatId == chatId) upsertMessage(decryptIfNeeded(it)) }
        val price = api.giftCatalog().firstOrNull { it.key == giftKey }?.starsCost ?: 0
        return GiftBurst(ChatBurstKind.Stars, StarsGiftBurstMode.Send, price)
    }

    /** QchatApi and server.md name no gift refund, so the row's refund ends in its snackbar. */
    suspend fun refundGift(messageId: Long, giftKey: String): Unit = error("Возврат подарка недоступен")

    private val _comments = MutableStateFlow<List<MessageCommentDto>>(emptyList())
    val comments: StateFlow<List<MessageCommentDto>> = _comments.asStateFlow()

    /** A channel post's comments (GET chats/{id}/messages/{mid}/comments). */
    fun loadComments(messageId: Long) {
        _comments.value = emptyList()
        viewModelScope.launch {
            runCatching { api.getMessageComments(chatId, messageId) }.onSuccess { _comments.value = it }
        }
    }

    /** Starts the download of the update a message offers (its card's APK link when given); a failure text comes back. */
    suspend fun startUpdateDownload(context: Context, m: MessageDto, apkUrl: String? = null): String? {
        var failure: String? = null
        InstallUpdateFromMessage(_updateDownload.value, context, this, m.id, apkUrl, { ok, text -> if (!ok) failure = text }, null)()
        return failure
    }

    /** Opens the link of a promo card; a failure text comes back. */
    fun openPromo(m: MessageDto, onOpenChat: (Long, String, String) -> Unit): String? = openLink(m.mediaUrl)

    private fun openLink(url: String?): String? = runCatching {
        val full = resolveMediaUrl(url) ?: error("Ссылка недоступна")
        appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(full)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.exceptionOrNull()?.let { it.message ?: "Не удалось открыть" }

    private suspend fun canaryCall(call: suspend () -> okhttp3.ResponseBody, done: String): String =
        runCatching { call(); done }.getOrElse { ApiErrors.message(it) }

    /** A test APK's card: install downloads its APK as an update does; open shows its link. */
    suspend fun installApkCanary(m: MessageDto): String? {
        val info = parseApkCanary(m.body) ?: return "Нет данных теста"
        return startUpdateDownload(appContext, m, info.apkUrl)
    }
    fun openApkCanary(m: MessageDto): String? = openLink(parseApkCanary(m.body)?.apkUrl)

    /** A test PWA's card: install rolls it out (POST pwa/canary/{id}/approve); open shows the web app. */
    suspend fun installPwaCanary(m: MessageDto): String? {
        val info = parsePwaCanary(m.body) ?: return "Нет данных теста"
        return canaryCall({ api.approvePwaCanary(info.id) }, "PWA ${info.shellVersion} раскатано")
    }
    fun openPwaCanary(m: MessageDto): String? = openLink(com.wellalix.app.data.api.BackendUrl.base)

    /** The canary and draft cards' buttons (POST apk|pwa/canary/{id}/approve|reject, apk/draft/build|clear); the result text goes to [onResult]. */
    private fun cardAction(onResult: (Boolean, String) -> Unit, done: String, call: suspend () -> okhttp3.ResponseBody) {
        viewModelScope.launch {
            runCatching { call() }.onSuccess { onResult(true, done) }.onFailure { onResult(false, ApiErrors.message(it)) }
        }
    }
    private fun apkCanaryId(m: MessageDto) = parseApkCanary(m.body)?.id ?: error("Нет данных теста")
    private fun pwaCanaryId(m: MessageDto) = parsePwaCanary(m.body)?.id ?: error("Нет данных теста")
    fun approveApkCanaryFromMessage(m: MessageDto, onResult: (Boolean, String) -> Unit) =
        cardAction(onResult, "Тест APK одобрен") { api.approveApkCanary(apkCanaryId(m)) }
    fun rejectApkCanaryFromMessage(m: MessageDto, onResult: (Boolean, String) -> Unit) =
        cardAction(onResult, "Тест APK отклонён") { api.rejectApkCanary(apkCanaryId(m)) }
    fun approvePwaCanaryFromMessage(m: MessageDto, onResult: (Boolean, String) -> Unit) =
        cardAction(onResult, "PWA раскатано") { api.approvePwaCanary(pwaCanaryId(m)) }
    fun rejectPwaCanaryFromMessage(m: MessageDto, onResult: (Boolean, String) -> Unit) =
        cardAction(onResult, "Тест PWA отклонён") { api.rejectPwaCanary(pwaCanaryId(m)) }
    fun buildApkDraftFromMessage(m: MessageDto, onResult: (Boolean, String) -> Unit) =
        cardAction(onResult, "Сборка запущена") { api.apkDraftBuild() }
    fun clearApkDraftFromMessage(m: MessageDto, onResult: (Boolean, String) -> Unit) =
        cardAction(onResult, "Черновик удалён") { api.apkDraftClear() }

    /** The APK draft's state (GET apk/draft) and its discarding (POST apk/draft/clear). */
    suspend fun openApkDraft(m: MessageDto): String? = runCatching { api.apkDraft().string() }.getOrElse { ApiErrors.message(it) }
    suspend fun discardApkDraft(m: MessageDto): String? = canaryCall({ api.apkDraftClear() }, "Черновик удалён")

    companion object {
        private const val SOFT_ONLINE_MS = 60_000L
        private const val RETRY_DELAY_MS = 3_000L
        private const val GREETING = "👋 Привет!"
        private const val QUICK_REACTION = "❤️"

        /** Quotes, backslashes and line breaks escaped for the poll body's JSON strings. */
        fun sendPollEscape(s: String): String =
            s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")
    }
}
