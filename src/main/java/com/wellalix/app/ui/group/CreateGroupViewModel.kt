/*
 * Backs a screen for creating a group or a channel. It loads the user's contacts, or falls back to
 * the other members of private chats when that request fails. It also runs debounced user searches
 * and submits the creation request. The user's own id is read once at startup, before the first
 * contact load, and is then filtered out of contacts, search results and member lists. Contact
 * loading and search share one loading flag, while submission has its own creating flag and
 * reports back through callbacks.
 */
package com.wellalix.app.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.ChatRepository

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CreateGroupViewModel @Inject constructor(
    private val chatRepo: ChatRepository,
    private val tokenStorage: TokenStorage,
) : ViewModel() {

    private val _contacts    = MutableStateFlow<List<UserDto>>(emptyList())
    val contacts: StateFlow<List<UserDto>> = _contacts

    private val _searchResults = MutableStateFlow<List<UserDto>>(emptyList())
    val searchResults: StateFlow<List<UserDto>> = _searchResults

    private val _loading   = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _creating  = MutableStateFlow(false)
    val creating: StateFlow<Boolean> = _creating

    /**
     * Stays 0 until token storage emits, and also when the stored id is null, so the self-filters
     * then only drop users with id 0.
     */
    private val _myId = MutableStateFlow<Long>(0L) // Initialize to 0, load asynchronously
    val myId: StateFlow<Long> = _myId

    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            // Loading contacts only after this assignment lets the first list be filtered against
            // the real id.
            _myId.value = tokenStorage.getUserId().first() ?: 0L
            loadContacts()
        }
    }

    // ── Contacts ──────────────────────────────────────────────────────────────

    fun loadContacts() {
        viewModelScope.launch {
            _loading.value = true
            chatRepo.getContacts()
                .onSuccess { list ->
                    _contacts.value = list.filter { it.id != _myId.value }
                }
                .onFailure {
                    // fall back to unique participants from private chats
                    loadContactsFallback()
                }
            // Cleared only after any fallback has also finished, because the fallback call
            // suspends inside onFailure.
            _loading.value = false
        }
    }

    /**
     * If getChats also fails, the contact list keeps its previous value. For example, two private
     * chats with the same person yield one contact, sorted case-insensitively by display name.
     */
    private suspend fun loadContactsFallback() {
        val myId = _myId.value
        chatRepo.getChats().onSuccess { chats ->
            val users = chats
                .filter { it.type == "private" }
                .mapNotNull { chat -> chat.members.firstOrNull { it.id != myId } }
                .distinctBy { it.id }
                .sortedBy { it.displayName.lowercase() }
            _contacts.value = users
        }
    }

    // ── Search ────────────────────────────────────────────────────────────────

    fun search(query: String) {
        // Cancelling first means a call made within 250 ms discards the pending request, and a
        // too-short query also clears old results.
        searchJob?.cancel()
        val q = query.trim()
        // For example, " a " trims to "a", which has length 1, so results are emptied without any
        // request.
        if (q.length < 2) {
            _searchResults.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            delay(250)  // debounce
            _loading.value = true
            try {
                chatRepo.searchUsers(q)
                    .onSuccess { results ->
                        _searchResults.value = results.filter { it.id != _myId.value }
                    }
                    .onFailure { _searchResults.value = emptyList() }
            } finally {
                // Runs even when the job is cancelled mid-request, so a superseded search cannot
                // leave the flag stuck at true.
                _loading.value = false
            }
        }
    }

    // ── Create chat ───────────────────────────────────────────────────────────

    fun create(
        mode: String,
        title: String,
        memberIds: List<Long>,
        slug: String? = null,
        description: String? = null,
        onResult: (chatId: Long, title: String, type: String) -> Unit,
        onError: (String) -> Unit,
    ) {
        val isChannel = mode == "channel"
        if (title.isBlank()) {
            onError(if (isChannel) "Введите название канала" else "Введите название группы")
            return
        }
        // The creator is never sent as a member. A channel may have no other members, but a group
        // needs at least one.
        val actualMembers = memberIds.filter { it != myId.value }
        if (!isChannel && actualMembers.isEmpty()) {
            onError("Добавьте хотя бы одного участника из контактов")
            return
        }

        viewModelScope.launch {
            _creating.value = true
            val result = if (isChannel) {
                chatRepo.createChannelChat(title, actualMembers, slug, description)
            } else {
                chatRepo.createGroupChat(title, actualMembers)
            }
            result
                .onSuccess { chat -> onResult(chat.id, chat.title ?: title, chat.type) }
                .onFailure { e -> onError(httpMessage(e, if (isChannel) "Не удалось создать канал" else "Не удалось создать группу")) }
            _creating.value = false
        }
    }

    private fun httpMessage(t: Throwable, fallback: String): String {
        return ApiErrors.message(t, fallback)
    }
}
