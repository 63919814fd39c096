/*
 * Holds the state for a search screen: user and message results, recent private-chat contacts,
 * phone-book matches and a channel invite preview. Each is a read-only StateFlow over a private
 * MutableStateFlow. A typed query goes to search, which also runs detectChannelLink, so a link or
 * token in the same text loads a channel preview alongside the user search. Contact lists from
 * recent chats, phone sync and user search all pass through enrichContacts before they are
 * published. Starting or joining a chat reports an id and title through a callback and reloads the
 * recent list.
 */
package com.wellalix.app.ui.search

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.GiftPinnedBatchRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.media.PhoneBookHelper
import com.wellalix.app.ui.gifts.PinnedGiftsCache

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val tokenStorage: TokenStorage,
    private val api: QchatApi,
) : ViewModel() {

    /**
     * Users from the latest finished user search; emptied when the query is shorter than two
     * characters.
     */
    private val _results = MutableStateFlow<List<UserDto>>(emptyList())
    val results: StateFlow<List<UserDto>> = _results

    private val _messageResults = MutableStateFlow<List<MessageDto>>(emptyList())
    val messageResults: StateFlow<List<MessageDto>> = _messageResults

    /**
     * The other member of each private chat, unique by id, so a contact with two private chats
     * appears once.
     */
    private val _recent = MutableStateFlow<List<UserDto>>(emptyList())
    val recent: StateFlow<List<UserDto>> = _recent

    /**
     * Shared by search and the channel lookup: the lookup leaves it true while searchJob is still
     * active, and search clears it when it finishes.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * These keep the latest launched lookup so that a newer call can cancel the older one.
     */
    private var searchJob: Job? = null
    private var channelJob: Job? = null
    /**
     * Stays 0 until init reads the stored id, so member filtering done earlier compares against 0.
     */
    private var myId: Long = 0

    init {
        viewModelScope.launch {
            // A null stored id becomes 0; loadRecent runs after this so it can exclude the current
            // user.
            myId = tokenStorage.userId.first() ?: 0
            loadRecent()
        }
    }

    fun loadRecent() {
        viewModelScope.launch {
            // On failure nothing changes, so the previous recent list stays visible.
            chatRepo.getChats().onSuccess { chats ->
                val privateChats = chats.filter { it.type == "private" }
                // Takes the first member who is not the current user; for members [5 (me), 9] the
                // result is user 9. Chats without such a member are dropped.
                val others = privateChats.mapNotNull { chat ->
                    chat.members.firstOrNull { it.id != myId }
                }.distinctBy { it.id }
                _recent.value = enrichContacts(others)
            }
        }
    }

    /**
     * Returns the users with profile styles merged by authRepo and, as a side effect, fills
     * PinnedGiftsCache for their ids in one batch request. An empty list returns at once, with no
     * network calls.
     */
    private suspend fun enrichContacts(users: List<UserDto>): List<UserDto> {
        if (users.isEmpty()) return users
        val merged = authRepo.mergeProfileStyles(users)
        // Pinned gifts are optional; failures here must not hide the contacts.
        runCatching {
            // Duplicate ids are requested once.
            val ids = merged.map { it.id }.distinct()
            if (ids.isNotEmpty()) {
                val batch = api.batchPinnedGifts(GiftPinnedBatchRequest(ids))
                PinnedGiftsCache.putAll(batch.pinned)
            }
        }.onFailure { if (it is CancellationException) throw it }
        return merged
    }

    private val _channelPreview = MutableStateFlow<ChannelPreviewDto?>(null)
    val channelPreview: StateFlow<ChannelPreviewDto?> = _channelPreview

    /**
     * Either the token parsed from the query or a slug set by startChat; joinChannel reads it.
     */
    private val _channelToken = MutableStateFlow<String?>(null)
    val channelToken: StateFlow<String?> = _channelToken

    private val _joiningChannel = MutableStateFlow(false)
    val joiningChannel: StateFlow<Boolean> = _joiningChannel

    private val _phoneSyncing = MutableStateFlow(false)
    val phoneSyncing: StateFlow<Boolean> = _phoneSyncing

    /**
     * Null until a sync succeeds; it then counts the raw matches, before they are deduplicated by
     * user.
     */
    private val _phoneSyncCount = MutableStateFlow<Int?>(null)
    val phoneSyncCount: StateFlow<Int?> = _phoneSyncCount

    private val _phoneMatches = MutableStateFlow<List<UserDto>>(emptyList())
    val phoneMatches: StateFlow<List<UserDto>> = _phoneMatches

    fun syncPhoneBook(context: Context) {
        // Ignores a call while a sync is already running.
        if (_phoneSyncing.value) return
        viewModelScope.launch {
            _phoneSyncing.value = true
            _error.value = null
            // Contacts are read on IO. Each number is normalized, or its trimmed raw text is used
            // instead; blanks are dropped and duplicates removed.
            val phones = withContext(Dispatchers.IO) {
                PhoneBookHelper.readAllPhones(context)
                    .mapNotNull { contact ->
                        PhoneBookHelper.normalizeForProfile(contact.phone)
                            ?: contact.phone.trim().takeIf { it.isNotBlank() }
                    }
                    .distinct()
            }
            // The early return skips the reset at the end, so the flag must be cleared here.
            if (phones.isEmpty()) {
                _error.value = "Нет номеров в книге или нет доступа к контактам"
                _phoneSyncing.value = false
                return@launch
            }
            chatRepo.syncPhoneContacts(phones)
                .onSuccess { data ->
                    _phoneSyncCount.value = data.matches.size
                    // A user matched by two numbers appears once here, but is counted twice in
                    // phoneSyncCount.
                    val matched = data.matches.map { it.user }.distinctBy { it.id }
                    _phoneMatches.value = enrichContacts(matched)
                    _error.value = null
                }
                .onFailure { e ->
                    _error.value = e.message ?: "Не удалось синхронизировать"
                }
            // Runs after both success and failure.
            _phoneSyncing.value = false
        }
    }

    /** Распознаёт инвайт на канал в тексте (ссылка или токен). */
    fun detectChannelLink(query: String) {
        // The token is published at once, and any earlier lookup is cancelled so that a stale
        // preview cannot overwrite a newer one.
        val token = parseChannelToken(query)
        _channelToken.value = token
        channelJob?.cancel()
        if (token == null) {
            _channelPreview.value = null
            return
        }
        channelJob = viewModelScope.launch {
            _loading.value = true
            // The text is tried as an invite token first, then as a channel slug; if both fail,
            // the preview becomes null.
            val preview = chatRepo.getChannelByInviteToken(token).getOrNull()
                ?: chatRepo.getChannelBySlug(token).getOrNull()
            _channelPreview.value = preview
            _loading.value = searchJob?.isActive == true
        }
    }

    /**
     * Does nothing when no token is set. On success it reloads recent chats and reports the
     * channel id, using a fixed label when the title is null.
     */
    fun joinChannel(onResult: (Long, String) -> Unit) {
        val token = _channelToken.value ?: return
        viewModelScope.launch {
            _joiningChannel.value = true
            chatRepo.joinChannel(token)
                .onSuccess { dto ->
                    loadRecent()
                    onResult(dto.id, dto.title ?: "Канал")
                }
                .onFailure { e ->
                    _error.value = e.message ?: "Не удалось присоединиться"
                }
            _joiningChannel.value = false
        }
    }

    private fun parseChannelToken(query: String): String? {
        val q = query.trim()
        if (q.isBlank()) return null
        // Invite links (of any host: the server's base URL or a share placeholder) give their path
        // token directly; matching uses find, so surrounding text is allowed.
        Regex("""https?://[^\s/]+/j/([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)
            .find(q)?.groupValues?.get(1)?.let { return it }
        // Other URLs never count as bare tokens.
        if (q.startsWith("http", ignoreCase = true)) return null
        // Any 4–64 characters of letters, digits, underscore or hyphen qualify, so ordinary
        // one-word queries also trigger a channel lookup.
        if (Regex("^[A-Za-z0-9_-]{4,64}$").matches(q)) return q
        return null
    }

    fun search(query: String) {
        searchJob?.cancel()
        detectChannelLink(query)
        // Empty or one-character queries clear results and errors; the channel check above has
        // still run.
        if (query.length < 2) {
            _results.value = emptyList()
            _messageResults.value = emptyList()
            _loading.value = false
            _error.value = null
            return
        }
        _loading.value = true
        _error.value = null
        searchJob = viewModelScope.launch {
            // Debounce: a new call within 160 ms cancels this job before any request goes out.
            delay(160)
            chatRepo.searchUsers(query)
                .onSuccess {
                    _results.value = enrichContacts(it)
                    _error.value = null
                }
                .onFailure { _error.value = it.message.toFriendlySearchError() }
            // Runs even if the user search failed; a failure here keeps the previous message
            // results.
            chatRepo.searchMessages(query).onSuccess { _messageResults.value = it }
            _loading.value = false
        }
    }

    /**
     * Null or blank text gives a generic message, and authorization or JSON-parse wording gives
     * the session-expired text; anything else is cut to 120 characters.
     */
    private fun String?.toFriendlySearchError(): String {
        if (isNullOrBlank()) return "Ошибка поиска"
        val lower = lowercase()
        if (lower.contains("unauthorized") || lower.contains("401")) {
            return "Сессия истекла. Выйдите и войдите снова."
        }
        if (lower.contains("expected start of the array") || lower.contains("json token")) {
            return "Сессия истекла. Выйдите и войдите снова."
        }
        return take(120)
    }

    fun startChat(
        user: UserDto,
        onResult: (Long, String) -> Unit,
        onChannelPreview: ((ChannelPreviewDto) -> Unit)? = null,
    ) {
        viewModelScope.launch {
            _error.value = null
            val uname = user.username?.removePrefix("@")?.trim()?.lowercase()
            // The username has a leading @ removed and is trimmed and lowercased, so casing or an
            // @ still matches the two fixed names, each mapped to its own slug.
            val officialSlug = when (uname) {
                "qchat_topor", "qchat_cyber_topor" -> if (uname == "qchat_cyber_topor") "cyber_topor" else "topor"
                else -> null
            }
            if (officialSlug != null) {
                // For these usernames a channel is opened instead of a private chat: members get
                // onResult, and others get the preview.
                chatRepo.getChannelBySlug(officialSlug).onSuccess { preview ->
                    if (preview.isMember) {
                        loadRecent()
                        onResult(preview.id, preview.title?.takeIf { it.isNotBlank() } ?: officialSlug)
                    } else {
                        // The run block executes only when onChannelPreview is null. It then
                        // publishes the preview and the slug so that joinChannel can use them.
                        onChannelPreview?.invoke(preview)
                            ?: run {
                                _channelPreview.value = preview
                                _channelToken.value = officialSlug
                            }
                    }
                }.onFailure { e ->
                    _error.value = e.message ?: "Не удалось открыть канал"
                }
                return@launch
            }
            chatRepo.createChat(user.username, user.id).onSuccess { chat ->
                val other = chat.members.firstOrNull { it.id != myId }
                // Prefers the other member's name from the server's chat and falls back to the
                // tapped user.
                val title = other?.displayName ?: user.displayName
                loadRecent()
                onResult(chat.id, title)
            }.onFailure { e ->
                // The server may require a channel subscription before opening the chat.
                val msg = e.message ?: ""
                // Pulls the slug out of an error such as "NEED_CHANNEL_SUBSCRIBE:news_1", which
                // gives "news_1".
                val slug = Regex("""NEED_CHANNEL_SUBSCRIBE:([a-z0-9_]+)""", RegexOption.IGNORE_CASE)
                    .find(msg)
                    ?.groupValues
                    ?.getOrNull(1)
                if (!slug.isNullOrBlank()) {
                    chatRepo.getChannelBySlug(slug).onSuccess { preview ->
                        if (preview.isMember) {
                            // Unlike the official-slug path, this branch does not reload the
                            // recent list.
                            onResult(preview.id, preview.title ?: slug)
                        } else {
                            _channelPreview.value = preview
                            _channelToken.value = slug
                        }
                    }.onFailure { err ->
                        _error.value = err.message ?: "Не удалось открыть канал"
                    }
                } else {
                    // Any other failure shows its message, or a fixed fallback when the message is
                    // null.
                    _error.value = e.message ?: "Не удалось открыть чат"
                }
            }
        }
    }
}
