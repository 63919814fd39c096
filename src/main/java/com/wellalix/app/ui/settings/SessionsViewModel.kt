/*
 * Loads the user's sessions and blocked users from the chat repository and publishes them as
 * read-only state flows, along with loading, busy, error and info flags. load fetches both lists;
 * revoke, terminateOthers and unblock each call the repository and call load again on success to
 * refresh. All failures share one error field, and success messages stay in info until consumeInfo
 * clears them.
 */
package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.SessionDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SessionsViewModel @Inject constructor(
    private val chatRepo: ChatRepository,
) : ViewModel() {

    private val _sessions = MutableStateFlow<List<SessionDto>>(emptyList())
    val sessions: StateFlow<List<SessionDto>> = _sessions.asStateFlow()

    private val _blocked = MutableStateFlow<List<UserDto>>(emptyList())
    val blocked: StateFlow<List<UserDto>> = _blocked.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Set only by revoke and terminateOthers; unblock never touches it.
     */
    private val _busy  = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Holds one message at a time; load resets it to null before fetching.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _info  = MutableStateFlow<String?>(null)
    val info: StateFlow<String?> = _info.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            // Both requests finish before either result is applied
            val sessionsResult = chatRepo.getSessions()
            val blockedResult = chatRepo.getBlockedUsers()
            sessionsResult
                .onSuccess { _sessions.value = it }
                .onFailure { _error.value = it.message ?: "Не удалось загрузить сессии" }
            // A blocked-list failure is recorded only when no sessions error was set, so the first
            // failure message wins.
            blockedResult
                .onSuccess { _blocked.value = it }
                .onFailure { if (_error.value == null) _error.value = it.message ?: "Не удалось загрузить блокировки" }
            _loading.value = false
        }
    }

    fun revoke(session: SessionDto) {
        viewModelScope.launch {
            _busy.value = true
            // On success, load starts its own coroutine, so busy can turn false before the
            // refreshed lists arrive.
            chatRepo.revokeSession(session.sessionKey())
                .onSuccess { _info.value = "Сессия завершена — устройство выйдет из аккаунта"; load() }
                .onFailure { _error.value = it.message ?: "Не удалось завершить сессию" }
            _busy.value = false
        }
    }

    fun terminateOthers() {
        viewModelScope.launch {
            _busy.value = true
            chatRepo.terminateOtherSessions()
                .onSuccess { _info.value = "Все другие устройства отключены"; load() }
                .onFailure { _error.value = it.message ?: "Не удалось завершить сессии" }
            _busy.value = false
        }
    }

    /**
     * Unlike revoke, this sets neither busy nor info; success only reloads both lists.
     */
    fun unblock(id: Long) {
        viewModelScope.launch {
            chatRepo.unblockUser(id)
                .onSuccess { load() }
                .onFailure { _error.value = it.message ?: "Не удалось разблокировать пользователя" }
        }
    }

    /**
     * Until this is called, the last success message stays in info.
     */
    fun consumeInfo() { _info.value = null }
}
