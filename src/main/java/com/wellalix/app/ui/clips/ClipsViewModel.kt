package com.wellalix.app.ui.clips

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.entertainment.EntertainmentUnlockBus
import com.wellalix.app.entertainment.InviteStatusCache
import com.wellalix.app.entertainment.YoutubeLocalStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

@HiltViewModel
class ClipsViewModel @Inject constructor(
    private val api: QchatApi,
    private val prefs: AppPreferences,
    private val tokenStorage: TokenStorage,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    private val tvCachePrefs = appContext.getSharedPreferences("qchat_tv_cache_v2", Context.MODE_PRIVATE)
    /**
     * 24 h in milliseconds, 86,400,000.
     */
    private val tvCacheTtlMs = 24L * 60L * 60L * 1000L
    /**
     * Unknown keys are ignored, so cached JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val _state = MutableStateFlow(
        ClipsUiState(
            entertainmentRegion = YoutubeLocalStore.getRegion(appContext),
            entertainmentCategoryId = YoutubeLocalStore.getCategoryId(appContext),
        )
    )
    val state: StateFlow<ClipsUiState> = _state.asStateFlow()
    private val _currentUserId = MutableStateFlow(0L)
    val currentUserId: StateFlow<Long> = _currentUserId

    /**
     * Eager sharing keeps the value current before any collector appears, and it is AUTO until
     * prefs emit.
     */
    val clipQuality: StateFlow<ClipQuality> = prefs.clipQuality.stateIn(
        viewModelScope, SharingStarted.Eagerly, ClipQuality.AUTO,
    )

    private var feedSeq = 0
    private var feedJob: Job? = null
    private var prepareJob: Job? = null
    private var progressJob: Job? = null
    private var invitePollJob: Job? = null
    private var localPreviewFile: File? = null

    init {
        refreshInviteGate()
        viewModelScope.launch {
            // A missing user id is exposed as 0.
            tokenStorage.userId.collect { id -> _currentUserId.value = id ?: 0L }
        }
        viewModelScope.launch {
            // An unlock event refreshes the gate without the loading flag and loads the catalog
            // straight away.
            EntertainmentUnlockBus.events.collect {
                refreshInviteGate(silent = true)
                loadCatalog()
            }
        }
    }

    fun refreshInviteGate(silent: Boolean = false) {
        viewModelScope.launch {
            runCatching { api.getInviteStatus() }
                .onSuccess { dto ->
                    val wasLocked = !_state.value.entertainmentUnlocked
                    val unlocked = dto.entertainmentUnlocked
                    // Clamped to at least 1, so the progress text never reads "of 0".
                    val required = dto.requiredInvites.coerceAtLeast(1)
                    val invited = dto.invitedCount.coerceAtLeast(0)
                    // When unlocked, the shown count is raised to at least the requirement, so
                    // invited=1 with required=3 displays "3 of 3" rather than "1 of 3".
                    val displayInvited = if (unlocked) invited.coerceAtLeast(required) else invited
                    InviteStatusCache.update(
                        unlocked = unlocked,
                        invitedCount = displayInvited,
                        requiredInvites = required,
                        inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                    )
                    // wasLocked is read before the state update below, so the "friend registered"
                    // text appears only on a locked-to-unlocked transition.
                    val unlockMsg = when {
                        wasLocked && unlocked -> "Развлечения открыты — друг зарегистрировался!"
                        unlocked -> "Развлечения открыты!"
                        else -> "Пока $displayInvited из $required. Когда друг зарегистрируется — откроется само."
                    }
                    _state.update {
                        // Silent refreshes from polling or the unlock bus leave the loading flag
                        // as it was.
                        it.copy(
                            loading = if (silent) it.loading else false,
                            error = null,
                            unlockMessage = unlockMsg,
                            entertainmentUnlocked = unlocked,
                            inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                            inviteCode = dto.inviteCode,
                            invitedCount = displayInvited,
                            requiredInvites = required,
                        )
                    }
                    // Once unlocked, polling stops, and the catalog loads only if none is held
                    // yet, so repeated checks don't reload it.
                    if (unlocked) {
                        invitePollJob?.cancel()
                        invitePollJob = null
                        if (_state.value.catalog == null) loadCatalog()
                    } else {
                        // Each locked result calls this again, and the guard inside keeps it to a
                        // single poller.
                        ensureInvitePolling()
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            loading = if (silent) it.loading else false,
                            error = e.message ?: "Не удалось проверить приглашения",
                        )
                    }
                }
        }
    }

    /**
     * Same as refreshInviteGate but never touches the loading flag, on success or failure.
     */
    fun refreshInviteGateManual() {
        viewModelScope.launch {
            runCatching { api.getInviteStatus() }
                .onSuccess { dto ->
                    val wasLocked = !_state.value.entertainmentUnlocked
                    val unlocked = dto.entertainmentUnlocked
                    val required = dto.requiredInvites.coerceAtLeast(1)
                    val invited = dto.invitedCount.coerceAtLeast(0)
                    val displayInvited = if (unlocked) invited.coerceAtLeast(required) else invited
                    InviteStatusCache.update(
                        unlocked = unlocked,
                        invitedCount = displayInvited,
                        requiredInvites = required,
                        inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                    )
                    val unlockMsg = when {
                        wasLocked && unlocked -> "Развлечения открыты — друг зарегистрировался!"
                        unlocked -> "Развлечения открыты!"
                        else -> "Пока $displayInvited из $required. Когда друг зарегистрируется — откроется само."
                    }
                    _state.update {
                        it.copy(
                            unlockMessage = unlockMsg,
                            entertainmentUnlocked = unlocked,
                            inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                            inviteCode = dto.inviteCode,
                            invitedCount = displayInvited,
                            requiredInvites = required,
                            error = null,
                        )
                    }
                    if (unlocked) {
                        invitePollJob?.cancel()
                        invitePollJob = null
                        if (_state.value.catalog == null) loadCatalog()
                    } else {
                        ensureInvitePolling()
                    }
                }
                .onFailure { e ->
                    _state.update {
                        // On failure the previous unlock state and counts are kept, and only the
                        // error changes.
                        it.copy(error = e.message ?: "Не удалось проверить приглашения")
                    }
                }
        }
    }

    private fun ensureInvitePolling() {
        // Repeated silent refreshes land here, and this guard stops a second polling loop from
        // starting.
        if (invitePollJob?.isActive == true) return
        // Пока развлечения закрыты, каждые 8 с тихо перепроверяем статус приглашений.
        invitePollJob = viewModelScope.launch {
            while (isActive && !_state.value.entertainmentUnlocked) {
                delay(8_000)
                // Re-checked after the sleep so no extra request goes out if the state unlocked
                // meanwhile.
                if (_state.value.entertainmentUnlocked) break
                refreshInviteGate(silent = true)
            }
        }
    }

    /**
     * Trims and lowercases both parts and falls back on blanks, so " DE" with "" gives
     * "tv_channels_de_all".
     */
    private fun tvChannelsKey(country: String, group: String): String {
        val countryCode = country.trim().lowercase(Locale.ROOT).ifBlank { "ru" }
        val groupId = group.trim().lowercase(Locale.ROOT).ifBlank { "all" }
        return "tv_channels_${countryCode}_$groupId"
    }

    override fun onCleared() {
        invitePollJob?.cancel()
        super.onCleared()
    }
}
