/*
 * Backs the calls list: history is read as a flow from local preferences, while refreshFromServer,
 * run at creation, replaces the stored history with the server copy and rebuilds a map of peer
 * users keyed by id. placeCall hands an entry's peer to CallManager as an outgoing call.
 */
package com.wellalix.app.ui.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.LocalCallHistoryEntry
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class CallsViewModel @Inject constructor(
    private val prefs: AppPreferences,
    private val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val callManager: CallManager
) : ViewModel() {

    /**
     * Keeps upstream collection alive 5 seconds after the last subscriber leaves, so a quick UI
     * recreation does not restart it; starts empty.
     */
    val history = prefs.callHistory.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    private val _peerUsers = MutableStateFlow<Map<Long, UserDto>>(emptyMap())
    val peerUsers: StateFlow<Map<Long, UserDto>> = _peerUsers

    init {
        refreshFromServer()
    }

    fun refreshFromServer() {
        viewModelScope.launch {
            // A failed history request ends the refresh silently, leaving stored history and peer
            // map as they were.
            val resp = chatRepo.getCallHistory().getOrNull() ?: return@launch
            prefs.replaceCallHistory(resp.items.map { dto -> dto.toLocal() })
            val avatarByUserId = chatRepo.getChats().getOrNull().orEmpty()
                .flatMap { chat -> chat.members }
                .associate { member -> member.id to member.avatarUrl }
            // distinctBy keeps the first item per peer; a null or blank history avatar falls back
            // to that peer's avatar from chat members.
            val usersFromHistory = resp.items
                .distinctBy { it.peerUserId }
                .map { dto ->
                    UserDto(
                        id = dto.peerUserId,
                        displayName = dto.peerName.ifBlank { "Пользователь" },
                        username = dto.peerUsername,
                        avatarUrl = dto.peerAvatarUrl?.takeIf { it.isNotBlank() }
                            ?: avatarByUserId[dto.peerUserId]
                    )
                }
            _peerUsers.value = authRepo.mergeProfileStyles(usersFromHistory)
                .associateBy { it.id }
        }
    }

    fun placeCall(entry: LocalCallHistoryEntry, video: Boolean) {
        // Ids of zero or below are ignored, so no call starts for them.
        if (entry.peerUserId <= 0L) return
        callManager.startOutgoing(entry.peerUserId, null, entry.peerName, video)
    }
}
