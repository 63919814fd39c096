/*
 * Turns settings data into StateFlows for a settings screen. Most preference streams from the
 * injected repositories go through stateIn on viewModelScope, started eagerly, and show a default
 * value until the repository emits. The current user, the app unlock flag and the cache-clearing
 * flag are passed through unchanged. Private mutable flows hold screen-local state, and each is
 * exposed read-only. The TOTP methods run in viewModelScope and report each outcome through a
 * callback with a success flag and a message: setupTotp stores the setup response, and enabling or
 * disabling clears it.
 */
package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.local.DataStoragePrefs
import com.wellalix.app.data.local.NotificationPrefs
import com.wellalix.app.data.local.PrivacyPrefs
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.data.model.TotpSetupResponse
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.CacheStats
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val authRepo: AuthRepository,
    val api: QchatApi,
    themeRepo: ThemePrefs,
    notificationRepo: NotificationPrefsRepository,
    privacyRepo: PrivacyPrefsRepository,
    chatAppearanceRepo: ChatAppearancePrefsRepository,
    dataStorageRepo: DataStoragePrefsRepository,
    appLockRepo: AppLockPrefsRepository,
    languageRepo: AppLanguagePrefs,
    cacheRepo: CacheRepository,
) : ViewModel() {

    /**
     * Eagerly starts collecting when the view model is built and keeps collecting until
     * viewModelScope is cancelled, so the value is current before any UI subscribes; SYSTEM shows
     * until the first emission.
     */
    val themeMode: StateFlow<ThemeMode> = themeRepo.themeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    val notificationPrefs: StateFlow<NotificationPrefs> =
        notificationRepo.prefs
            .stateIn(viewModelScope, SharingStarted.Eagerly, NotificationPrefs())

    val privacyPrefs: StateFlow<PrivacyPrefs> =
        privacyRepo.prefs
            .stateIn(viewModelScope, SharingStarted.Eagerly, PrivacyPrefs())

    /**
     * Exposed as the repository's own StateFlow, without stateIn, so no default is set here.
     */
    val currentUser: StateFlow<UserDto?> = authRepo.currentUser

    val chatAppearance: StateFlow<ChatAppearancePrefs> =
        chatAppearanceRepo.prefs
            .stateIn(viewModelScope, SharingStarted.Eagerly, ChatAppearancePrefs())

    val dataStoragePrefs: StateFlow<DataStoragePrefs> =
        dataStorageRepo.prefs
            .stateIn(viewModelScope, SharingStarted.Eagerly, DataStoragePrefs())

    val appLockPrefs: StateFlow<AppLockPrefs> =
        appLockRepo.prefs
            .stateIn(viewModelScope, SharingStarted.Eagerly, AppLockPrefs())

    /**
     * Read from the AppLockState object rather than from a constructor dependency.
     */
    val appUnlocked: StateFlow<Boolean> = com.wellalix.app.ui.lock.AppLockState.unlocked

    val language: StateFlow<AppLanguage> =
        languageRepo.language.stateIn(viewModelScope, SharingStarted.Eagerly, AppLanguage.SYSTEM)

    /**
     * Starts as null before the first emission.
     */
    val cacheStats: StateFlow<CacheStats?> =
        cacheRepo.stats.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val cacheClearing: StateFlow<Boolean> = cacheRepo.clearing
    /**
     * Each private mutable flow below is the writable side of the public read-only StateFlow
     * declared right after it.
     */
    private val _cacheMessage = MutableStateFlow<String?>(null)
    val cacheMessage: StateFlow<String?> = _cacheMessage
    private val _blockedUsers = MutableStateFlow<List<UserDto>>(emptyList())
    val blockedUsers: StateFlow<List<UserDto>> = _blockedUsers
    private val _blockedLoading = MutableStateFlow(false)
    val blockedLoading: StateFlow<Boolean> = _blockedLoading

    val stickerPacks: StateFlow<List<StickerPackDto>> =
        cacheRepo.stickerPacks.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _supportOpening = MutableStateFlow(false)
    val supportOpening: StateFlow<Boolean> = _supportOpening
    private val _supportError = MutableStateFlow<String?>(null)
    val supportError: StateFlow<String?> = _supportError
    private val _totpSetup = MutableStateFlow<TotpSetupResponse?>(null)
    val totpSetup: StateFlow<TotpSetupResponse?> = _totpSetup

    /**
     * On success the response is stored in totpSetup and the callback gets an empty message; on
     * failure ApiErrors.message builds the text, falling back to the given default.
     */
    fun setupTotp(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            authRepo.setupTotp()
                .onSuccess {
                    _totpSetup.value = it
                    onResult(true, "")
                }
                .onFailure { e ->
                    onResult(false, ApiErrors.message(e, "Ошибка настройки 2FA"))
                }
        }
    }

    /**
     * On success the pending setup is cleared first, then the profile refresh is called, and only
     * after that does onResult run.
     */
    fun enableTotp(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            authRepo.enableTotp(code)
                .onSuccess { r ->
                    _totpSetup.value = null
                    // A failed profile refresh does not change the outcome
                    runCatching { authRepo.refreshProfile() }
                    // Uses the server's message unless it is blank, in which case the fixed
                    // default is used.
                    onResult(true, r.message.ifBlank { "2FA включена" })
                }
                .onFailure { e ->
                    onResult(false, ApiErrors.message(e, "Неверный код"))
                }
        }
    }

    /**
     * Follows the same order as enableTotp: clear the setup, refresh the profile, then call back.
     * Only the default success text differs.
     */
    fun disableTotp(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            authRepo.disableTotp(code)
                .onSuccess { r ->
                    _totpSetup.value = null
                    // A failed profile refresh does not change the outcome
                    runCatching { authRepo.refreshProfile() }
                    onResult(true, r.message.ifBlank { "2FA отключена" })
                }
                .onFailure { e ->
                    onResult(false, ApiErrors.message(e, "Неверный код"))
                }
        }
    }

    companion object {
        // Lowercase hex of the SHA-256 digest of the UTF-8 bytes of input
        fun sha256Hex(input: String): String {
            // A new MessageDigest is created on each call, so calls share no digest state.
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
            // Each byte is formatted as two hex digits, and negative bytes print as their unsigned
            // value, so byte -1 gives "ff" and 10 gives "0a"; the 32-byte digest yields 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
