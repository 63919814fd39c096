package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.local.DataStoragePrefs
import com.wellalix.app.data.local.NotificationPrefs
import com.wellalix.app.data.local.PrivacyPrefs
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val prefs: AppPreferences,
    private val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    private val api: QchatApi,
) : ViewModel() {
    /**
     * Eagerly starts collecting at creation, so .value holds the given default until the
     * preference flow first emits.
     */
    val themeMode = prefs.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)
    val notificationPrefs = prefs.notificationPrefs.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        NotificationPrefs(),
    )
    val privacyPrefs = prefs.privacyPrefs.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        PrivacyPrefs(),
    )
    /** Logged-in user. */
    val currentUser: StateFlow<UserDto?> = authRepo.currentUser.stateIn(
        viewModelScope, SharingStarted.Eagerly, null,
    )

    /** User chat-display preferences. */
    val chatAppearance = prefs.chatAppearance.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        ChatAppearancePrefs(),
    )
    /** Data and storage preferences. */
    val dataStoragePrefs = prefs.dataStoragePrefs.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        DataStoragePrefs(),
    )

    /** App lock preferences. */
    val appLockPrefs = prefs.appLockPrefs.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AppLockPrefs(),
    )

    /** In-memory unlock state for the app lock. */
    private val _appUnlocked = kotlinx.coroutines.flow.MutableStateFlow(false)
    /**
     * A read-only view; every new instance starts locked (false).
     */
    val appUnlocked: StateFlow<Boolean> = _appUnlocked

    /** App language override. */
    val language = prefs.language.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AppLanguage.SYSTEM,
    )

    /**
     * All-zero stats stand until real figures are assigned.
     */
    private val _cacheStats = kotlinx.coroutines.flow.MutableStateFlow(
        com.wellalix.app.data.repository.CacheStats(0L, 0L, 0L, 0),
    )
    val cacheStats: StateFlow<com.wellalix.app.data.repository.CacheStats> = _cacheStats
    private val _cacheClearing = kotlinx.coroutines.flow.MutableStateFlow(false)
    val cacheClearing: StateFlow<Boolean> = _cacheClearing
    private val _cacheMessage = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val cacheMessage: StateFlow<String?> = _cacheMessage

    private val _blockedUsers = kotlinx.coroutines.flow.MutableStateFlow<List<UserDto>>(emptyList())
    val blockedUsers: StateFlow<List<UserDto>> = _blockedUsers
    private val _blockedLoading = kotlinx.coroutines.flow.MutableStateFlow(false)
    val blockedLoading: StateFlow<Boolean> = _blockedLoading

    private val _stickerPacks = kotlinx.coroutines.flow.MutableStateFlow<List<com.wellalix.app.data.model.StickerPackDto>>(emptyList())
    val stickerPacks: StateFlow<List<com.wellalix.app.data.model.StickerPackDto>> = _stickerPacks

    /**
     * The sync runs in viewModelScope, so it stops when the ViewModel is cleared.
     */
    init {
        // Pull privacy settings from the server on start.
        viewModelScope.launch { syncPrivacyFromServer() }
    }

    fun loadStickerPacks() {
        viewModelScope.launch {
            // Cached packs are shown first so the list can appear before the network call returns.
            // An empty cache leaves the current value unchanged.
            val cached = chatRepo.getCachedStickerPacks()
            if (cached.isNotEmpty()) _stickerPacks.value = cached
            // A failed fetch becomes an empty list, and takeIf drops empty results. The cached
            // packs then stay on screen and the cache is not overwritten. If merging custom emoji
            // throws, the plain server list is used instead.
            chatRepo.getStickerPacks()
                .getOrElse { emptyList() }
                .let { server ->
                    runCatching { com.wellalix.app.util.CustomEmoji.mergePacks(server) }
                        .getOrElse { server }
                }
                .takeIf { it.isNotEmpty() }
                ?.also {
                    _stickerPacks.value = it
                    chatRepo.saveStickerPacksCache(it)
                }
        }
    }

    private val _supportOpening = kotlinx.coroutines.flow.MutableStateFlow(false)
    val supportOpening: StateFlow<Boolean> = _supportOpening
    private val _supportError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val supportError: StateFlow<String?> = _supportError
    /**
     * Each setter returns the launched Job. The write is cancelled if the ViewModel is cleared
     * before it finishes.
     */
    fun setChatTextSizeLevel(level: Int) = viewModelScope.launch { prefs.setChatTextSizeLevel(level) }
    fun setChatTextScale(scale: Float) = viewModelScope.launch { prefs.setChatTextScale(scale) }
    fun setChatBubbleRadiusDp(radius: Int) = viewModelScope.launch { prefs.setChatBubbleRadiusDp(radius) }
    fun setChatBubbleStyle(style: String) = viewModelScope.launch { prefs.setChatBubbleStyle(style) }

    private val _totpSetup = kotlinx.coroutines.flow.MutableStateFlow<com.wellalix.app.data.model.TotpSetupResponse?>(null)
    val totpSetup: StateFlow<com.wellalix.app.data.model.TotpSetupResponse?> = _totpSetup

    companion object {
        /** Lowercase hex SHA-256 of the UTF-8 bytes of [input]. */
        fun sha256Hex(input: String): String {
            // Encoding explicitly as UTF-8 keeps the hash the same whatever the platform default
            // charset is.
            val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            // Each byte is formatted as two lowercase hex digits, and negative bytes map to their
            // unsigned value (for example -1 gives "ff", 10 gives "0a"). So a 32-byte digest
            // always yields 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
