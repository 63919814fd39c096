/*
 * Backs a chat-info screen for groups, channels and private chats, exposing chat details, the
 * current user id, one-shot status messages, pin and block flags, user-search results and a
 * shared-media list as StateFlows. load fills the chat first from the cached chat list, then from
 * the network, and afterwards reads the pinned and blocked state, which needs the member list it
 * just set. Shared media comes from cached messages, then from a network history call at most
 * every 30 minutes per chat unless forced. A WebSocket collector forces a media refresh when a
 * media message arrives for the chat whose media were last fetched. Every action method runs in
 * viewModelScope and reports its outcome through msg.
 */
package com.wellalix.app.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.ChatWallpaperOverride
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.InviteLinkDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.ProfileStyleDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.ui.util.QchatTime
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import java.time.Instant

@HiltViewModel
class GroupInfoViewModel @Inject constructor(
    internal val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val tokenStorage: TokenStorage,
    private val wsClient: WebSocketClient,
    val api: QchatApi,
) : ViewModel() {

    /**
     * Holds the chat shown on screen; null until load finds it in the cache or on the network, and
     * replaced wholesale by the chat returned from each server edit.
     */
    internal val _chat = MutableStateFlow<ChatDto?>(null)
    val chat: StateFlow<ChatDto?> = _chat
    /**
     * Id of the signed-in user, 0 until load reads it from token storage; used to tell the peer
     * apart from oneself.
     */
    internal val _me = MutableStateFlow(0L)
    val me: StateFlow<Long> = _me
    /**
     * Holds a single status text for the UI to show once; the UI calls clearMsg after showing it.
     */
    private val _msg = MutableStateFlow<String?>(null)
    val msg: StateFlow<String?> = _msg
    private val _pinned = MutableStateFlow(false)
    val pinned: StateFlow<Boolean> = _pinned
    private val _searchResults = MutableStateFlow<List<UserDto>>(emptyList())
    val searchResults: StateFlow<List<UserDto>> = _searchResults
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching
    /**
     * Pending debounced search, kept so that a newer query can cancel it.
     */
    private var searchJob: Job? = null
    private val _peerBlocked = MutableStateFlow(false)
    val peerBlocked: StateFlow<Boolean> = _peerBlocked
    internal val _sharedMedia = MutableStateFlow<List<MessageDto>>(emptyList())
    val sharedMedia: StateFlow<List<MessageDto>> = _sharedMedia
    /**
     * Starts true so the media section shows a spinner before the first load finishes.
     */
    internal val _sharedMediaLoading = MutableStateFlow(true)
    val sharedMediaLoading: StateFlow<Boolean> = _sharedMediaLoading

    /** Последний chatId, для которого успешно грузились медиа (в памяти вкладки). */
    internal var sharedMediaChatId: Long = -1L
    /**
     * Wall-clock millis of the last successful media fetch; 0 means never, so the 30-minute age
     * check always asks for the network.
     */
    internal var sharedMediaLoadedAt = 0L

    init {
        // Обновляем статус собеседника по presence через WS: online and lastSeen, each as it comes.
        viewModelScope.launch { wsClient.userPresence.collect(GroupInfoViewModelPresenceCollector(this@GroupInfoViewModel)) }
        // Only messages for the chat whose media were last fetched from the network trigger a
        // forced reload; before the first successful fetch sharedMediaChatId is -1 and no chat
        // matches.
        viewModelScope.launch {
            wsClient.messages.collect { m ->
                if (!isSharedMediaMessage(m)) return@collect
                if (m.chatId == sharedMediaChatId) loadSharedMedia(m.chatId, force = true)
            }
        }
    }

    /**
     * Returns whichever of two ISO timestamps is later, preferring the other value when one is
     * blank or unparseable. For example, a blank and b set gives b; both parsed and b not after a
     * (equal included) gives a.
     */
    internal fun newerIso(a: String?, b: String?): String? {
        if (a.isNullOrBlank()) return b
        if (b.isNullOrBlank()) return a
        val ai = QchatTime.parseInstant(a)
        val bi = QchatTime.parseInstant(b)
        if (ai == null) return b
        if (bi == null) return a
        return if (bi.isAfter(ai)) b else a
    }

    /**
     * Counts media and file types, plus plain text that contains an http or https link, as shared
     * media.
     */
    internal fun isSharedMediaMessage(m: MessageDto): Boolean =
        m.type in setOf("image", "gif", "video", "video_note", "file", "voice", "audio") ||
            (m.type == "text" && (m.body.contains("http://") || m.body.contains("https://")))

    /** Newest first by send time; a message without a readable time sorts last. */
    private fun MessageDto.sortInstant(): Instant = QchatTime.parseInstant(createdAt) ?: Instant.EPOCH

    /**
     * Media loading starts in its own coroutine, so it runs alongside the chat fetch below.
     */
    fun load(chatId: Long) {
        loadSharedMedia(chatId)
        viewModelScope.launch {
            // Falls back to 0 when no user id is stored.
            _me.value = tokenStorage.getUserId().first() ?: 0L
            val meId = _me.value
            // Показываем кеш чата из списка сразу — экран не висит на спиннере.
            if (_chat.value == null) {
                // The cached copy is used only while nothing is shown yet, so reloads after mute,
                // kick or role changes keep the current chat instead of flashing the list version.
                chatRepo.getChats().getOrNull()?.firstOrNull { it.id == chatId }?.let { cached ->
                    cached.members.forEach { rememberMemberStyle(it) }
                    _chat.value = authRepo.applyCachedStylesToChat(cached)
                }
            }
            // Затем сеть; при ошибке берём чат из списка.
            chatRepo.getChat(chatId).onSuccess { c ->
                val peerId = if (c.type == "private") c.members.firstOrNull { it.id != meId }?.id else null
                // If the user fetch fails the peer is null and the chat is kept as the server sent
                // it.
                val peer = peerId?.let { chatRepo.getUser(it).getOrNull() }
                var chatDto = if (peer != null) {
                    rememberMemberStyle(peer)
                    val patched = c.members.map { if (it.id == peer.id) peer else it }
                    // The chat's own title and avatar win; the peer's name and avatar fill in only
                    // when those are null.
                    c.copy(
                        title = c.title ?: peer.displayName,
                        avatarUrl = c.avatarUrl ?: peer.avatarUrl,
                        members = patched,
                    )
                } else {
                    c
                }
                // Pulls the peer's newest cached message to advance their lastSeen when the
                // message is more recent.
                if (peerId != null) {
                    val last = chatRepo.getCachedMessages(chatId)
                        .filter { it.senderId == peerId && !it.createdAt.isNullOrBlank() }
                        .maxByOrNull { it.createdAt!! }
                    if (last != null) {
                        chatDto = chatDto.copy(
                            members = chatDto.members.map { m ->
                                if (m.id != peerId || m.lastSeen.isNullOrBlank()) return@map m
                                val seen = newerIso(m.lastSeen, last.createdAt)
                                if (seen == m.lastSeen) m else m.copy(lastSeen = seen)
                            },
                        )
                    }
                }
                // Members are remembered before the style merge so their styles are part of the
                // cache the next two calls read.
                chatDto.members.forEach { rememberMemberStyle(it) }
                // The chat is first published with cached styles applied, then replaced with the
                // member list from mergeProfileStyles.
                _chat.value = authRepo.applyCachedStylesToChat(chatDto)
                val merged = authRepo.mergeProfileStyles(chatDto.members)
                _chat.value = chatDto.copy(members = merged)
            }.onFailure {
                // Оффлайн или API упал: хотя бы чат из списка остаётся видимым.
                val fromList = chatRepo.getChats().getOrNull()?.firstOrNull { it.id == chatId }
                    ?: run {
                        // Не показываем вечный спиннер, если кеша вдруг тоже нет.
                        _chat.value = null
                        return@onFailure
                    }
                fromList.members.forEach { rememberMemberStyle(it) }
                _chat.value = authRepo.applyCachedStylesToChat(fromList)
                val merged = authRepo.mergeProfileStyles(fromList.members)
                _chat.value = fromList.copy(members = merged)
            }
            // Reads the first value of the pinned set, not a live subscription.
            _pinned.value = chatRepo.pinnedChats.first().contains(chatId)
            // Runs after the chat is set, because it takes the peer from _chat.
            refreshBlockedState()
        }
    }

    /**
     * Users without any name color, avatar frame or name plate are skipped; blank values are
     * stored as null and the style is marked non-authoritative.
     */
    private fun rememberMemberStyle(user: UserDto) {
        val hasStyle = !user.nameColor.isNullOrBlank() ||
            !user.avatarFrame.isNullOrBlank() ||
            !user.namePlate.isNullOrBlank()
        if (!hasStyle) return
        authRepo.rememberProfileStyle(
            user.id,
            ProfileStyleDto(
                nameColor = user.nameColor?.takeIf { it.isNotBlank() },
                avatarFrame = user.avatarFrame?.takeIf { it.isNotBlank() },
                namePlate = user.namePlate?.takeIf { it.isNotBlank() },
            ),
            authoritative = false,
        )
    }

    /**
     * Shows cached media at once, then decides whether to ask the server.
     */
    fun loadSharedMedia(chatId: Long, force: Boolean = false) {
        viewModelScope.launch {
            val sameChat = chatId == sharedMediaChatId
            // A repeat call for the same chat that already has media and is not forced does
            // nothing.
            if (!force && sameChat && _sharedMedia.value.isNotEmpty()) return@launch

            // Keeps the 200 newest cached media messages.
            _sharedMedia.value = chatRepo.getCachedMessages(chatId)
                .filter(::isSharedMediaMessage)
                .sortedByDescending { it.sortInstant() }
                .take(200)
            if (_sharedMedia.value.isNotEmpty()) _sharedMediaLoading.value = false

            // For example, same chat, non-empty list, fetched 20 minutes ago and not forced: no
            // network; after 31 minutes (over 1,800,000 ms) it fetches again.
            val needNetwork = force ||
                chatId != sharedMediaChatId ||
                _sharedMedia.value.isEmpty() ||
                System.currentTimeMillis() - sharedMediaLoadedAt > 30 * 60 * 1000L

            if (!needNetwork) {
                _sharedMediaLoading.value = false
                return@launch
            }

            // The spinner shows only when there is nothing cached to display.
            _sharedMediaLoading.value = _sharedMedia.value.isEmpty()
            // Network results are placed first so that distinctBy keeps the server copy of any
            // message also found in the cache.
            chatRepo.getSharedMediaHistory(chatId)
                .onSuccess { msgs ->
                    _sharedMedia.value = (msgs + _sharedMedia.value)
                        .distinctBy { it.id }
                        .sortedByDescending { it.sortInstant() }
                        .take(200)
                    // The chat id and time are recorded only on success, so a failed fetch is
                    // retried on the next call.
                    sharedMediaChatId = chatId
                    sharedMediaLoadedAt = System.currentTimeMillis()
                }
            // Cleared whether the fetch succeeded or failed.
            _sharedMediaLoading.value = false
        }
    }

    /**
     * Sets peerBlocked from the server's block list; on failure the previous flag is kept.
     */
    private suspend fun refreshBlockedState() {
        val me = _me.value
        // Takes the first member other than oneself, whatever the chat type, and stops if there is
        // no chat or no such member.
        val peerIdFromChat = _chat.value?.members?.firstOrNull { it.id != me }?.id ?: return
        val blocked = chatRepo.getBlockedUsers()
        blocked.onSuccess { list ->
            _peerBlocked.value = list.any { it.id == peerIdFromChat }
        }
    }

    /**
     * Debounces searches: each call cancels the previous one and waits 300 ms before asking the
     * server.
     */
    fun searchUsers(query: String, excludeIds: Set<Long>) {
        searchJob?.cancel()
        // Reset here because a cancelled job stops at its delay and never reaches its own reset.
        _searching.value = false
        // Queries shorter than two characters clear the results without a request.
        if (query.length < 2) { _searchResults.value = emptyList(); return }
        searchJob = viewModelScope.launch {
            delay(300)
            _searching.value = true
            // On failure the previous results stay; excludeIds removes users already in the chat.
            chatRepo.searchUsers(query).onSuccess { list ->
                _searchResults.value = list.filter { it.id !in excludeIds }
            }
            _searching.value = false
        }
    }

    fun addMembers(chatId: Long, userIds: List<Long>) {
        viewModelScope.launch {
            chatRepo.addMembers(chatId, userIds)
                .onSuccess {
                    _chat.value = it
                    // The type is read from the chat the server just returned; channels report how
                    // many ids were sent.
                    _msg.value = if (_chat.value?.type == "channel") {
                        "Подписчики добавлены (${userIds.size})"
                    } else {
                        "Участники добавлены"
                    }
                }
                .onFailure { _msg.value = it.message ?: "Не удалось добавить" }
        }
    }

    fun mute(chatId: Long, minutes: Int?) {
        viewModelScope.launch {
            chatRepo.muteChat(chatId, minutes).onSuccess {
                // A null duration means notifications are turned back on.
                _msg.value = if (minutes == null) "Уведомления включены" else "Чат без звука"
                load(chatId)
            }.onFailure { _msg.value = it.message }
        }
    }

    fun togglePin(chatId: Long) {
        viewModelScope.launch {
            // Requests the opposite of the current flag, then reads the stored pinned set rather
            // than assuming the change took effect.
            chatRepo.setChatPinned(chatId, !_pinned.value)
                .onSuccess {
                    _pinned.value = chatRepo.pinnedChats.first().contains(chatId)
                }
                .onFailure { _msg.value = it.message }
        }
    }

    fun setChatWallpaper(chatId: Long, mode: Int, colorArgb: Int = -0xe4d7ca, path: String = "") {
        viewModelScope.launch {
            chatRepo.setChatWallpaper(
                chatId,
                ChatWallpaperOverride(mode = mode, colorArgb = colorArgb, path = path),
            )
            // The confirmation is set after the repository call returns; its result is not
            // checked.
            _msg.value = "Обои чата обновлены"
        }
    }

    fun clearChatWallpaper(chatId: Long) {
        viewModelScope.launch {
            chatRepo.clearChatWallpaper(chatId)
            _msg.value = "Обои сброшены"
        }
    }

    fun setChannelSlug(chatId: Long, slug: String) {
        viewModelScope.launch {
            // Trims the slug and sends null when nothing is left.
            val s = slug.trim().ifBlank { null }
            chatRepo.setChannelSlug(chatId, s)
                .onSuccess {
                    _chat.value = it
                    _msg.value = "Ссылка канала обновлена"
                }
                .onFailure { _msg.value = it.message }
        }
    }

    fun setChannelDescription(chatId: Long, description: String) {
        viewModelScope.launch {
            chatRepo.setChannelDescription(chatId, description.trim())
                .onSuccess {
                    _chat.value = it
                    _msg.value = "Описание обновлено"
                }
                .onFailure { _msg.value = it.message }
        }
    }

    /**
     * The new invite goes to the caller before the chat is reloaded.
     */
    fun rotateInvite(chatId: Long, onResult: (InviteLinkDto) -> Unit) {
        viewModelScope.launch {
            chatRepo.rotateInviteToken(chatId)
                .onSuccess { invite ->
                    onResult(invite)
                    load(chatId)
                    _msg.value = "Пригласительная ссылка обновлена. Старая больше не действует."
                }
                .onFailure { _msg.value = it.message }
        }
    }

    /**
     * Uses the chat on screen, else fetches it; returns null only if neither is available. If
     * messages fail to load the export holds just the header.
     */
    suspend fun exportChatText(chatId: Long): String? {
        val chat = _chat.value ?: chatRepo.getChat(chatId).getOrNull() ?: return null
        val messages = chatRepo.getMessages(chatId).getOrNull().orEmpty()
        return buildString {
            append("Экспорт: ${chat.title ?: ""}\n\n")
            messages.forEach { m ->
                val name = m.sender?.displayName ?: "Участник"
                // Image, video, voice and file get bracketed labels; every other type, including
                // gif and audio, exports its body.
                val text = when (m.type) {
                    "image" -> "[Фото]"
                    "video" -> "[Видео]"
                    "voice" -> "[Голосовое]"
                    "file" -> "[Файл] ${m.body}"
                    else -> m.body
                }
                // Each line is the formatted time, sender name (or a placeholder) and text.
                append("[${QchatTime.formatMessageTime(m.createdAt)}] $name: $text\n")
            }
        }
    }

    fun kick(chatId: Long, userId: Long) {
        viewModelScope.launch {
            chatRepo.removeMember(chatId, userId)
                .onSuccess { _msg.value = "Участник удалён"; load(chatId) }
                .onFailure { _msg.value = it.message }
        }
    }

    fun setRole(chatId: Long, userId: Long, role: String) {
        viewModelScope.launch {
            chatRepo.setMemberRole(chatId, userId, role)
                .onSuccess { _msg.value = "Роль обновлена"; load(chatId) }
                .onFailure { _msg.value = it.message }
        }
    }

    /**
     * onDone runs only after the server confirms; failures only set a message.
     */
    fun leave(chatId: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            chatRepo.leaveChat(chatId).onSuccess { onDone() }.onFailure { _msg.value = it.message }
        }
    }

    fun deleteGroup(chatId: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            // Deletes the chat for every member, calling onDone only on success.
            chatRepo.deleteChat(chatId, forEveryone = true).onSuccess { onDone() }.onFailure { _msg.value = it.message }
        }
    }

    fun block(userId: Long) {
        viewModelScope.launch {
            chatRepo.blockUser(userId)
                .onSuccess { _peerBlocked.value = true; _msg.value = "Пользователь заблокирован" }
                .onFailure { _msg.value = it.message ?: "Не удалось заблокировать" }
        }
    }

    fun unblock(userId: Long) {
        viewModelScope.launch {
            chatRepo.unblockUser(userId)
                .onSuccess { _peerBlocked.value = false; _msg.value = "Пользователь разблокирован" }
                .onFailure { _msg.value = it.message ?: "Не удалось разблокировать" }
        }
    }

    /**
     * Chooses by the current flag, which refreshBlockedState, block and unblock keep up to date.
     */
    fun toggleBlock(userId: Long) {
        if (_peerBlocked.value) unblock(userId) else block(userId)
    }

    fun clearHistory(chatId: Long) {
        viewModelScope.launch {
            chatRepo.clearChatHistory(chatId)
                .onSuccess { _msg.value = "История очищена" }
                .onFailure { _msg.value = it.message ?: "Не удалось очистить" }
        }
    }

    fun uploadAvatar(chatId: Long, part: MultipartBody.Part) {
        viewModelScope.launch {
            // A progress message is shown before the upload starts and is replaced by the result.
            _msg.value = "Загрузка фото…"
            chatRepo.uploadGroupAvatar(chatId, part)
                .onSuccess {
                    _chat.value = it
                    _msg.value = "Фото обновлено"
                }
                .onFailure { _msg.value = it.message ?: "Не удалось загрузить фото" }
        }
    }

    fun removeAvatar(chatId: Long) {
        viewModelScope.launch {
            // On success the chat returned by the server replaces the one on screen.
            chatRepo.updateGroup(chatId, null, "")
                .onSuccess {
                    _chat.value = it
                    _msg.value = "Фото удалено"
                }
                .onFailure { _msg.value = it.message ?: "Не удалось удалить фото" }
        }
    }

    fun rename(chatId: Long, title: String) {
        viewModelScope.launch {
            chatRepo.updateGroup(chatId, title).onSuccess {
                _chat.value = it
                _msg.value = "Название обновлено"
            }.onFailure { _msg.value = it.message }
        }
    }

    fun clearMsg() { _msg.value = null }

    /**
     * Creates a secret chat with the given user and passes its id and a title to the caller.
     */
    fun startSecretChat(peerUserId: Long, onOpened: (chatId: Long, title: String) -> Unit) {
        viewModelScope.launch {
            chatRepo.createChat(userId = peerUserId, secret = true)
                .onSuccess { created ->
                    val peer = created.members.firstOrNull { it.id == peerUserId }
                    // The title is the peer's display name, else the chat title, else a fixed
                    // label, skipping blank values.
                    val title = peer?.displayName?.takeIf { it.isNotBlank() }
                        ?: created.title?.takeIf { it.isNotBlank() }
                        ?: "Секретный чат"
                    onOpened(created.id, title)
                }
                .onFailure { _msg.value = it.message ?: "Не удалось создать секретный чат" }
        }
    }
}
