/*
 * Holds the chat list's screen state as read-only StateFlows whose mutable twins are written by
 * the collectors started in init and by the action methods below. The init block subscribes to the
 * WebSocket streams, the sync bus and the preference flows. It then shows the cached list if
 * nothing has filled it yet, and pulls any pending announcement once. loadChats is the full
 * refresh: it flushes queued sends, fetches chats, re-sorts them through arrange, then loads
 * statuses and folders. Actions call the repository or the API and, on success, patch the
 * in-memory lists instead of reloading; failures reach the caller's onResult as ApiErrors.message
 * text.
 */
package com.wellalix.app.ui.chats

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.AnnouncementAckRequest
import com.wellalix.app.data.model.AnnouncementDto
import com.wellalix.app.data.model.AnnouncementReplyRequest
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ChatFolderDto
import com.wellalix.app.data.model.CreateFolderRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.SetArchivedRequest
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.data.model.UpdateFolderRequest
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.media.DraftAttachInfo
import com.wellalix.app.media.DraftAttachStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.wellalix.app.notify.MessageSyncBus

/**
 * The chat list tab: the chats (Room cache first, then the server), their live updates from the
 * WebSocket, stories, folders, the server announcement and the list actions (pin, archive,
 * mute, delete). The collectors and extension files of this package fill its state.
 */
@HiltViewModel
class ChatsViewModel @Inject constructor(
    internal val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val wsClient: WebSocketClient,
    private val tokenStorage: TokenStorage,
    internal val api: QchatApi,
    @ApplicationContext internal val appContext: Context,
) : ViewModel() {
    /**
     * Built from the application context here; the init collectors read its drafts, muted and
     * archived flows, and setArchived and muteChatAndReport write to it.
     */
    private val prefs = AppPreferences(appContext)

    /**
     * Internal so the package's collectors and extensions can write it; loadChats,
     * applyIncomingToList and togglePin re-sort through arrange, while setArchived, deleteChat and
     * the chatDeleted handler map or filter in place and keep the current order.
     */
    internal val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    val chats: StateFlow<List<ChatDto>> = _chats.asStateFlow()
    /**
     * Stays 0 while no user id is stored, since init maps a null id to 0; arrange and
     * applyIncomingToList both read it.
     */
    internal val _currentUserId = MutableStateFlow(0L)
    val currentUserId: StateFlow<Long> = _currentUserId.asStateFlow()
    /**
     * True only while the flush and getChats run in loadChats; statuses and folders load after it
     * turns false.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    internal val _typingLabels = MutableStateFlow<Map<Long, String>>(emptyMap())
    val typingLabels: StateFlow<Map<Long, String>> = _typingLabels.asStateFlow()
    /** One pending label clear per chat, so a newer typing event can cancel the older timer. */
    internal val typingClearJobs = mutableMapOf<Long, Job>()

    internal val _statuses = MutableStateFlow<List<StatusDto>>(emptyList())
    val statuses: StateFlow<List<StatusDto>> = _statuses.asStateFlow()
    internal val _myStatuses = MutableStateFlow<List<StatusDto>>(emptyList())
    val myStatuses: StateFlow<List<StatusDto>> = _myStatuses.asStateFlow()
    internal val _readyStatusIds = MutableStateFlow<Set<Long>>(emptySet())
    val readyStatusIds: StateFlow<Set<Long>> = _readyStatusIds.asStateFlow()

    internal val _announcement = MutableStateFlow<AnnouncementDto?>(null)
    val announcement: StateFlow<AnnouncementDto?> = _announcement.asStateFlow()

    internal val _drafts = MutableStateFlow<Map<Long, String>>(emptyMap())
    val drafts: StateFlow<Map<Long, String>> = _drafts.asStateFlow()
    internal val _draftAttach = MutableStateFlow<Map<Long, DraftAttachInfo>>(emptyMap())
    val draftAttach: StateFlow<Map<Long, DraftAttachInfo>> = _draftAttach.asStateFlow()
    internal val _mutedChatIds = MutableStateFlow<Set<Long>>(emptySet())
    val mutedChatIds: StateFlow<Set<Long>> = _mutedChatIds.asStateFlow()
    internal val _archivedChatIds = MutableStateFlow<Set<Long>>(emptySet())
    val archivedChatIds: StateFlow<Set<Long>> = _archivedChatIds.asStateFlow()
    /**
     * Eager sharing keeps value current, so togglePin can read it synchronously; it is empty until
     * the repository first emits.
     */
    val pinnedChatIds: StateFlow<Set<Long>> =
        chatRepo.pinnedChats.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Holds the default ChatAppearancePrefs() until the preference flow emits its first value.
     */
    val appearance: StateFlow<ChatAppearancePrefs> =
        prefs.chatAppearance.stateIn(viewModelScope, SharingStarted.Eagerly, ChatAppearancePrefs())

    private val _folders = MutableStateFlow<List<ChatFolderDto>>(emptyList())
    val folders: StateFlow<List<ChatFolderDto>> = _folders.asStateFlow()

    /** Whether the WebSocket is up; the connecting indicator shows while it is not. */
    val wsConnected: StateFlow<Boolean> get() = wsClient.connected

    /**
     * Each launch is its own coroutine, so every subscription runs concurrently for the
     * ViewModel's lifetime and is cancelled with viewModelScope.
     */
    init {
        viewModelScope.launch { tokenStorage.userId.collect { _currentUserId.value = it ?: 0L } }
        viewModelScope.launch { wsClient.messages.collect(IncomingMessageCollector(this@ChatsViewModel)) }
        viewModelScope.launch { wsClient.typing.collect(TypingEventCollector(this@ChatsViewModel)) }
        viewModelScope.launch { wsClient.userPresence.collect(PresenceCollector(this@ChatsViewModel)) }
        viewModelScope.launch { wsClient.statusCreated.collect(StatusCollector(this@ChatsViewModel)) }
        viewModelScope.launch { wsClient.announcements.collect(AnnouncementCollector(this@ChatsViewModel)) }
        viewModelScope.launch { wsClient.reconnected.collect(PendingFlushCollector(this@ChatsViewModel)) }
        // A chat update triggers a full reload rather than patching one row.
        viewModelScope.launch { wsClient.chatUpdated.collect { loadChats() } }
        // my own sends from the chat screen, and a pull the push or the foreground asks for
        viewModelScope.launch { MessageSyncBus.listMessages.collect { applyIncomingToList(it) } }
        viewModelScope.launch { MessageSyncBus.pullChatList.collect { loadChats() } }
        // Removes the deleted chat in place without a reload, so the remaining order is kept.
        viewModelScope.launch { wsClient.chatDeleted.collect { e -> _chats.value = _chats.value.filterNot { it.id == e.chatId } } }
        viewModelScope.launch { prefs.drafts.collect(DraftsCollector(this@ChatsViewModel)) }
        viewModelScope.launch { DraftAttachStore.get(appContext).meta.collect(DraftAttachCollector(this@ChatsViewModel)) }
        viewModelScope.launch { prefs.mutedChats.collect(MutedIdsCollector(this@ChatsViewModel)) }
        viewModelScope.launch { prefs.archivedChats.collect(ArchivedIdsCollector(this@ChatsViewModel)) }
        viewModelScope.launch {
            // The cached list shows at once; loadChats replaces it when the server answers.
            val cached = chatRepo.getCachedChats()
            // The emptiness check stops a slow cache read from overwriting a server list that
            // loadChats has already set; an empty cache also changes nothing.
            if (_chats.value.isEmpty() && cached.isNotEmpty()) _chats.value = arrange(cached)
        }
        viewModelScope.launch {
            // Any exception or a null announcement skips this step silently; a found one goes
            // through the same AnnouncementCollector as the WebSocket's announcements, so both
            // paths are handled alike.
            api.runCatching { announcementPending() }.getOrNull()?.announcement?.let {
                AnnouncementCollector(this@ChatsViewModel).emit(it)
            }
        }
    }

    /** Support-desk noise out, pinned first, then the most recent. */
    private fun arrange(list: List<ChatDto>): List<ChatDto> =
        filterSupportDeskNoise(list, _currentUserId.value, appContext)
            .sortedWith(UpdatedAtFallbackComparator(PinnedFirstComparator()))

    /** Reloads chats (with their peers' pinned gifts), statuses and folders from the server; queued outgoing texts go first. */
    fun loadChats() {
        viewModelScope.launch {
            _loading.value = true
            // This call finishes before getChats starts, so whatever it sends comes before the
            // list fetch.
            flushPendingChats()
            chatRepo.getChats()
                .onSuccess {
                    _error.value = null
                    // The list is sorted first, and fetchPinnedGifts then reads the sorted list
                    // just stored.
                    _chats.value = arrange(it)
                    fetchPinnedGifts(_chats.value)
                }
                .onFailure { _error.value = ApiErrors.message(it) }
            _loading.value = false
            // Statuses load even when getChats failed; loadFolders then starts its own coroutine,
            // so it does not wait for the statuses.
            loadStatuses()
            loadFolders()
        }
    }

    private suspend fun loadStatuses() {
        // The two requests are independent: a failure in one leaves that list as it was and does
        // not stop the other.
        chatRepo.getStatuses().onSuccess {
            _statuses.value = it
            prefetchStatusesMedia(it)
        }
        chatRepo.getMyStatuses().onSuccess {
            _myStatuses.value = it
            prefetchStatusesMedia(it)
        }
    }

    /** Only photo and video statuses have media to warm before the strip shows them. */
    internal fun statusNeedsMedia(s: StatusDto): Boolean = s.type != "text" && !s.mediaUrl.isNullOrBlank()

    /** Puts an incoming message on its chat's row and moves that chat up; an unknown chat reloads the list. */
    internal fun applyIncomingToList(msg: MessageDto) {
        // Matches by chat id only; the first match wins if the list ever holds duplicates.
        val chat = _chats.value.firstOrNull { it.id == msg.chatId }
        if (chat == null) {
            // The message itself is not applied here; the reload is what brings the new chat and
            // its last message into the list.
            loadChats()
            return
        }
        val fromOther = msg.senderId != _currentUserId.value
        // Example: a chat with unreadCount 2 gets a message from someone else and goes to 3; a
        // message the current user sent leaves it at 2.
        val updated = chat.copy(
            lastMessage = msg,
            updatedAt = msg.createdAt,
            unreadCount = if (fromOther) chat.unreadCount + 1 else chat.unreadCount,
        )
        // Re-sorting through arrange moves the updated chat up by its new updatedAt, with pinned
        // chats still ahead of it.
        _chats.value = arrange(_chats.value.map { if (it.id == msg.chatId) updated else it })
    }

    fun togglePin(chatId: Long) {
        val chat = _chats.value.firstOrNull { it.id == chatId }
        // The chat counts as pinned if either source says so. Example: the repository set holds 5
        // but the row's isPinned is false, so pinned is true and the request unpins chat 5.
        val pinned = chatId in pinnedChatIds.value || chat?.isPinned == true
        viewModelScope.launch {
            chatRepo.setChatPinned(chatId, !pinned).onSuccess {
                // Only the row's flag changes here and the list is re-sorted so the chat moves;
                // pinnedChatIds follows the repository flow on its own.
                _chats.value = arrange(_chats.value.map { if (it.id == chatId) it.copy(isPinned = !pinned) else it })
            }
        }
    }

    fun setArchived(chatId: Long, archived: Boolean) {
        viewModelScope.launch {
            // The local preference and the row change only after the server call succeeds; an
            // exception leaves both untouched. The list is not re-sorted.
            runCatching { api.setChatArchived(chatId, SetArchivedRequest(archived)) }.onSuccess {
                prefs.setChatArchived(chatId, archived)
                _chats.value = _chats.value.map { if (it.id == chatId) it.copy(isArchived = archived) else it }
            }
        }
    }

    /** Mutes for [minutes] (null unmutes) on the server and in the local muted set. */
    fun muteChat(chatId: Long, minutes: Int?, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch { muteChatAndReport(chatRepo, prefs, chatId, minutes, onResult) }
    }

    fun deleteChat(chatId: Long, forEveryone: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            chatRepo.deleteChat(chatId, forEveryone)
                .onSuccess {
                    // The row is removed only after the repository reports success, and the
                    // remaining order is kept.
                    _chats.value = _chats.value.filterNot { it.id == chatId }
                    onResult(true, "Чат удалён")
                }
                .onFailure { onResult(false, ApiErrors.message(it)) }
        }
    }

    fun loadFolders() {
        viewModelScope.launch {
            // Folders are sorted by ascending sortOrder; a failed request keeps the old folders
            // and reports nothing.
            runCatching { api.getFolders() }.onSuccess { _folders.value = it.sortedBy { f -> f.sortOrder } }
        }
    }

    fun createFolder(name: String, chatIds: List<Long>, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runCatching { api.createFolder(CreateFolderRequest(name.trim(), chatIds)) }
                .onSuccess {
                    // The new folder is appended unsorted and stays last until the next
                    // loadFolders.
                    _folders.value = _folders.value + it
                    onResult(true, "Папка «${it.name}» создана")
                }
                .onFailure { onResult(false, ApiErrors.message(it)) }
        }
    }

    /** Saves a folder's name and/or chats (null leaves that part as it is). */
    fun updateFolder(folderId: Long, name: String?, chatIds: List<Long>?, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runCatching { api.updateFolder(folderId, UpdateFolderRequest(name?.trim(), chatIds)) }
                .onSuccess { f ->
                    _folders.value = _folders.value.map { if (it.id == f.id) f else it }
                    onResult(true, "Папка сохранена")
                }
                .onFailure { onResult(false, ApiErrors.message(it)) }
        }
    }

    fun deleteFolder(folderId: Long, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runCatching { api.deleteFolder(folderId) }
                .onSuccess {
                    _folders.value = _folders.value.filterNot { it.id == folderId }
                    onResult(true, "Папка удалена")
                }
                .onFailure { onResult(false, ApiErrors.message(it)) }
        }
    }

    fun addChatToFolder(folderId: Long, chatId: Long) {
        // Does nothing if the folder isn't loaded. distinct keeps a chat that is already in the
        // folder from being listed twice, and the outcome is ignored.
        val folder = _folders.value.firstOrNull { it.id == folderId } ?: return
        updateFolder(folderId, null, (folder.chatIds + chatId).distinct()) { _, _ -> }
    }

    fun removeChatFromFolder(folderId: Long, chatId: Long, onResult: (Boolean, String) -> Unit) {
        val folder = _folders.value.firstOrNull { it.id == folderId } ?: return
        // If the folder isn't loaded, the method returns without calling onResult. The success
        // text uses the name captured before the update.
        updateFolder(folderId, null, folder.chatIds - chatId) { ok, msg ->
            onResult(ok, if (ok) "Убрано из «${folder.name}»" else msg)
        }
    }

    /** Hides the banner for good: the id joins the dismissed set and the server gets an ack. */
    fun dismissAnnouncement() {
        val a = _announcement.value ?: return
        // The banner clears at once, before the preference write and the ack.
        _announcement.value = null
        val sp = appContext.getSharedPreferences("qchat_announcements", Context.MODE_PRIVATE)
        val dismissed = sp.getStringSet("dismissed", emptySet()).orEmpty()
        // A new set is built with plus instead of changing the one getStringSet returned, since
        // Android does not allow that instance to be modified; apply writes it asynchronously.
        sp.edit().putStringSet("dismissed", dismissed + a.id).apply()
        // A failed ack is swallowed; the local dismissal stands either way.
        viewModelScope.launch { runCatching { api.announcementAck(AnnouncementAckRequest(a.id)) } }
    }

    /** Sends the reply text to the announcement's author, then hides the banner. */
    fun replyAnnouncement(text: String, onResult: (Boolean, String) -> Unit) {
        val a = _announcement.value ?: return
        // The reply needs a numeric id; if the id does not parse as a Long, it returns without
        // calling onResult.
        val id = a.id.toLongOrNull() ?: return
        viewModelScope.launch {
            runCatching { api.announcementReply(AnnouncementReplyRequest(id, text.trim())) }
                .onSuccess {
                    // The banner is dismissed and acked only after the reply succeeds; on failure
                    // it stays visible.
                    dismissAnnouncement()
                    onResult(true, "Ответ отправлен")
                }
                .onFailure { onResult(false, ApiErrors.message(it)) }
        }
    }
}

/** Mutes on the server and in the local set, then reports the outcome (the chat list and the chat screen). */
internal suspend fun muteChatAndReport(
    chatRepo: ChatRepository,
    prefs: AppPreferences,
    chatId: Long,
    minutes: Int?,
    onResult: (Boolean, String) -> Unit,
) {
    chatRepo.muteChat(chatId, minutes)
        .onSuccess {
            // Any non-null minutes marks the chat muted locally, 0 included. Example: 60 stores
            // true and null stores false; on failure the local set is left unchanged.
            prefs.setChatMuted(chatId, minutes != null)
            onResult(true, if (minutes != null) "Уведомления выключены" else "Уведомления включены")
        }
        .onFailure { onResult(false, ApiErrors.message(it)) }
}
