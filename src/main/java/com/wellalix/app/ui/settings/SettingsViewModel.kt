/*
 * Backs the settings screens. It exposes stored preferences as eagerly started state flows, writes
 * each change back through the preference store and, for most privacy options, also sends the
 * change to the user's profile on the server. Separate mutable flows hold screen-only state: cache
 * statistics, blocked users, sticker packs, support-chat progress, a pending two-factor setup and
 * the in-memory app-lock unlock flag. On creation it copies the server's privacy settings into
 * local storage. After each notification write it reloads the stored notification prefs into the
 * notification and call-sound caches. Most setters launch a coroutine and return at once, so a
 * caller that needs ordering must join the returned Job.
 */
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
import com.wellalix.app.call.CallSounds
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.notify.NotificationHelper
import com.wellalix.app.ui.components.OfficialAccounts
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import java.security.MessageDigest
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt injects the four dependencies. The api instance is public, while the preference store and
 * both repositories stay private to this view model.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val prefs: AppPreferences,
    private val chatRepo: ChatRepository,
    private val authRepo: AuthRepository,
    val api: QchatApi,
) : ViewModel() {
    /**
     * SharingStarted.Eagerly starts collection when the view model is built and keeps it running
     * until the view model is cleared, so .value stays current even with no UI collector. Until
     * storage emits, readers see the default given here.
     */
    val themeMode = prefs.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)
    /**
     * Each preference flow starts from a default-constructed prefs object. Code that reads .value
     * right after construction gets those defaults, not stored values.
     */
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
     * Starts false, so after process start the app counts as locked until markAppUnlocked,
     * setAppLockPin or disabling the lock sets it to true.
     */
    val appUnlocked: StateFlow<Boolean> = _appUnlocked

    /** App language override. */
    val language = prefs.language.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AppLanguage.SYSTEM,
    )

    /**
     * Holds all-zero stats until refreshCacheStats or a successful clearCache replaces them.
     */
    private val _cacheStats = kotlinx.coroutines.flow.MutableStateFlow(
        com.wellalix.app.data.repository.CacheStats(0L, 0L, 0L, 0),
    )
    val cacheStats: StateFlow<com.wellalix.app.data.repository.CacheStats> = _cacheStats
    /**
     * True only while clearCache is running. It is reset after both success and failure.
     */
    private val _cacheClearing = kotlinx.coroutines.flow.MutableStateFlow(false)
    val cacheClearing: StateFlow<Boolean> = _cacheClearing
    /**
     * Holds the text from the last clearCache result. Each new clear resets it to null first.
     */
    private val _cacheMessage = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val cacheMessage: StateFlow<String?> = _cacheMessage

    /**
     * Filled by loadBlocked and trimmed locally by unblockUser, without another server round trip.
     */
    private val _blockedUsers = kotlinx.coroutines.flow.MutableStateFlow<List<UserDto>>(emptyList())
    val blockedUsers: StateFlow<List<UserDto>> = _blockedUsers
    private val _blockedLoading = kotlinx.coroutines.flow.MutableStateFlow(false)
    val blockedLoading: StateFlow<Boolean> = _blockedLoading

    /**
     * Filled by loadStickerPacks, first from the local cache and then from the server.
     */
    private val _stickerPacks = kotlinx.coroutines.flow.MutableStateFlow<List<com.wellalix.app.data.model.StickerPackDto>>(emptyList())
    val stickerPacks: StateFlow<List<com.wellalix.app.data.model.StickerPackDto>> = _stickerPacks

    /**
     * The preference flows above are already collecting, so the privacy values written by this
     * sync reach privacyPrefs without any further call.
     */
    init {
        // Pull privacy settings from the server on start.
        viewModelScope.launch { syncPrivacyFromServer() }
    }

    /**
     * The UI shows cached packs at once and then replaces them with fresh ones when the server
     * returns any.
     */
    fun loadStickerPacks() {
        viewModelScope.launch {
            val cached = chatRepo.getCachedStickerPacks()
            if (cached.isNotEmpty()) _stickerPacks.value = cached
            // A failed fetch becomes an empty list, which takeIf then drops. A merge that throws
            // falls back to the plain server list.
            chatRepo.getStickerPacks()
                .getOrElse { emptyList() }
                .let { server ->
                    runCatching { com.wellalix.app.util.CustomEmoji.mergePacks(server) }
                        .getOrElse { server }
                }
                .takeIf { it.isNotEmpty() }
                ?.also {
                    // Only a non-empty result replaces the state and is written back to the cache.
                    // For example, with 3 cached packs and a failing server, the screen keeps the
                    // 3 packs and the cache is left as it was.
                    _stickerPacks.value = it
                    chatRepo.saveStickerPacksCache(it)
                }
        }
    }

    /**
     * Guards openSupportChat against starting a second request while one is already running.
     */
    private val _supportOpening = kotlinx.coroutines.flow.MutableStateFlow(false)
    val supportOpening: StateFlow<Boolean> = _supportOpening
    private val _supportError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val supportError: StateFlow<String?> = _supportError
    /**
     * Each appearance setter writes one value in its own coroutine. The values are passed to the
     * store unchanged.
     */
    fun setChatTextSizeLevel(level: Int) = viewModelScope.launch { prefs.setChatTextSizeLevel(level) }
    fun setChatTextScale(scale: Float) = viewModelScope.launch { prefs.setChatTextScale(scale) }
    fun setChatBubbleRadiusDp(radius: Int) = viewModelScope.launch { prefs.setChatBubbleRadiusDp(radius) }
    fun setChatBubbleStyle(style: String) = viewModelScope.launch { prefs.setChatBubbleStyle(style) }

    private val _totpSetup = kotlinx.coroutines.flow.MutableStateFlow<com.wellalix.app.data.model.TotpSetupResponse?>(null)
    val totpSetup: StateFlow<com.wellalix.app.data.model.TotpSetupResponse?> = _totpSetup

    // ── Chat wallpaper, chat list, swipe action, night schedule, accent colour ──

    fun setNightScheduleEnabled(enabled: Boolean) = viewModelScope.launch { prefs.setNightScheduleEnabled(enabled) }
    /**
     * Both bounds go to the store in a single call, so they are saved together rather than as two
     * separate writes.
     */
    fun setNightScheduleHours(startMinutes: Int, endMinutes: Int) = viewModelScope.launch { prefs.setNightScheduleHours(startMinutes, endMinutes) }
    fun setAccentColor(argb: Int) = viewModelScope.launch { prefs.setAccentColorArgb(argb) }

    /**
     * The wallpaper mode, colour and path are stored independently. Which one applies is left to
     * whoever reads the mode.
     */
    fun setChatWallpaperMode(mode: Int) = viewModelScope.launch { prefs.setChatWallpaperMode(mode) }
    fun setChatWallpaperColor(argb: Int) = viewModelScope.launch { prefs.setChatWallpaperColor(argb) }
    fun setChatWallpaperPath(path: String) = viewModelScope.launch { prefs.setChatWallpaperPath(path) }

    fun setChatListLines(lines: Int) = viewModelScope.launch { prefs.setChatListLines(lines) }

    fun setChatSwipeAction(action: Int) = viewModelScope.launch { prefs.setChatSwipeAction(action) }

    // Prefers a fresh profile from the server, falls back to the locally known user,
    // then mirrors its privacy settings into the local preferences.
    private suspend fun syncPrivacyFromServer() {
        // getOrNull on the Result turns a failed refresh into null, and the outer runCatching also
        // catches a thrown exception. Either way the code falls back to the first locally known
        // user.
        val result = runCatching { authRepo.refreshProfile().getOrNull() }.getOrNull()
            ?: runCatching { authRepo.getCurrentUser().first() }.getOrNull()
        // With neither a server profile nor a local user, the method writes nothing and local
        // privacy prefs keep their current values.
        val dto = result ?: return
        prefs.setPrivacyPhone(dto.privacyPhone)
        prefs.setPrivacyEmail(dto.privacyEmail)
        prefs.setPrivacyLastSeen(dto.privacyLastSeen)
        prefs.setPrivacyOnline(dto.privacyOnline)
        prefs.setPrivacySearch(dto.privacySearch)
        // The server sends "who sees" settings as strings, which stringToLevel converts to the
        // integer levels that the privacy setters below use.
        prefs.setPrivacyLastSeenLevel(PrivacyPrefs.stringToLevel(dto.whoSeesLastSeen))
        prefs.setPrivacyProfilePhotoLevel(PrivacyPrefs.stringToLevel(dto.whoSeesPhoto))
        prefs.setPrivacyMessagesLevel(PrivacyPrefs.stringToLevel(dto.whoCanMessage))
        prefs.setPrivacyAddGroupsLevel(PrivacyPrefs.stringToLevel(dto.whoCanAddToGroups))
        prefs.setPrivacyCallsLevel(PrivacyPrefs.stringToLevel(dto.whoCanCall))
    }

    /**
     * Returns the launched Job so a caller can wait until the theme is stored.
     */
    fun setThemeMode(mode: ThemeMode): Job = viewModelScope.launch { prefs.setThemeMode(mode) }

    /**
     * The cache refresh runs after the write in the same coroutine, so it reads the value just
     * stored.
     */
    fun setNotificationEnabled(v: Boolean): Job =
        viewModelScope.launch { prefs.setNotificationEnabled(v); refreshNotifCache() }
    fun setNotificationPreview(v: Boolean): Job =
        viewModelScope.launch { prefs.setNotificationPreview(v); refreshNotifCache() }
    fun setNotificationPrivate(v: Boolean): Job =
        viewModelScope.launch { prefs.setNotificationPrivate(v); refreshNotifCache() }

    // ── Notification toggles ──────────────────────────────────────────────────
    fun setNotificationGroups(v: Boolean) = viewModelScope.launch {
        prefs.setNotificationGroups(v)
        refreshNotifCache()
    }

    fun setNotificationMentionsOnly(v: Boolean) = viewModelScope.launch {
        prefs.setNotificationMentionsOnly(v)
        refreshNotifCache()
    }

    // ── Notification sounds (per-type) ────────────────────────────────────────
    fun setNotificationSoundMessages(v: Boolean) = viewModelScope.launch { prefs.setNotificationSoundMessages(v); refreshNotifCache() }
    fun setNotificationSoundGroups(v: Boolean) = viewModelScope.launch { prefs.setNotificationSoundGroups(v); refreshNotifCache() }
    fun setNotificationSoundCalls(v: Boolean) = viewModelScope.launch { prefs.setNotificationSoundCalls(v); refreshNotifCache() }

    // ── Ringtone picker ───────────────────────────────────────────────────────
    fun setCallRingtoneId(id: String) = viewModelScope.launch { prefs.setCallRingtoneId(id); refreshNotifCache() }
    fun setMessageSoundId(id: String) = viewModelScope.launch { prefs.setMessageSoundId(id); refreshNotifCache() }

    // ── UI scale ───────────────────────────────────────────────────────────────
    /** Saves the UI scale; the notification cache is not refreshed. */
    fun setAppUiScale(scale: Float) = viewModelScope.launch { prefs.setAppUiScale(scale) }

    // ── Notification vibration (per-type) ─────────────────────────────────────
    fun setNotificationVibrationMessages(v: Boolean) = viewModelScope.launch { prefs.setNotificationVibrationMessages(v); refreshNotifCache() }
    fun setNotificationVibrationCalls(v: Boolean) = viewModelScope.launch { prefs.setNotificationVibrationCalls(v); refreshNotifCache() }

    // Loads the stored notification prefs into the notification and call-sound caches; failures are ignored.
    private suspend fun refreshNotifCache() {
        runCatching {
            // first() takes one snapshot of the stored prefs instead of collecting, so each setter
            // triggers exactly one refresh.
            val fresh = prefs.notificationPrefs.first()
            NotificationHelper.updateCachedPrefs(fresh)
            CallSounds.updateCachedPrefs(fresh)
        }
    }

    // ── Privacy ───────────────────────────────────────────────────────────
    // Privacy setters save a privacy level or flag locally and push it to the profile.

    fun setPrivacyLastSeenLevel(level: Int): Job = viewModelScope.launch {
        // The level setters first store the level locally and then push its string form to the
        // profile.
        prefs.setPrivacyLastSeenLevel(level)
        // Worked case: level 1 gives showLastSeen true and level 2 gives false. The level and the
        // boolean are stored and sent together so that they agree.
        val showLastSeen = level < 2  // levels 2 and above hide last seen
        prefs.setPrivacyLastSeen(showLastSeen)
        // The Result of updateProfile is not checked here. The local value stays written even if
        // the server update fails.
        authRepo.updateProfile(UpdateProfileRequest(
            privacyLastSeen = showLastSeen,
            whoSeesLastSeen = PrivacyPrefs.levelToString(level),
        ))
    }
    /**
     * Same pattern as the last-seen level, but without a companion boolean.
     */
    fun setPrivacyProfilePhotoLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyProfilePhotoLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(whoSeesPhoto = PrivacyPrefs.levelToString(level)))
    }
    fun setPrivacyMessagesLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyMessagesLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(whoCanMessage = PrivacyPrefs.levelToString(level)))
    }
    fun setPrivacyAddGroupsLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyAddGroupsLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(whoCanAddToGroups = PrivacyPrefs.levelToString(level)))
    }
    fun setPrivacyCallsLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyCallsLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(whoCanCall = PrivacyPrefs.levelToString(level)))
    }
    /**
     * Changes only the boolean flag. The stored last-seen level is left untouched.
     */
    fun setPrivacyLastSeen(v: Boolean): Job = viewModelScope.launch {
        prefs.setPrivacyLastSeen(v)
        authRepo.updateProfile(UpdateProfileRequest(privacyLastSeen = v))
    }

    // Privacy toggles store the value in preferences and then push the matching
    // profile update to the server; the "who sees" levels only update the profile.
    fun setPrivacyOnline(v: Boolean) = viewModelScope.launch {
        // The local write happens before the network call, so the UI reflects the toggle before
        // the server answers.
        prefs.setPrivacyOnline(v)
        authRepo.updateProfile(UpdateProfileRequest(privacyOnline = v))
    }

    fun setPrivacyPhone(v: Boolean) = viewModelScope.launch {
        prefs.setPrivacyPhone(v)
        authRepo.updateProfile(UpdateProfileRequest(privacyPhone = v))
    }

    fun setPrivacyEmail(v: Boolean) = viewModelScope.launch {
        prefs.setPrivacyEmail(v)
        authRepo.updateProfile(UpdateProfileRequest(privacyEmail = v))
    }

    fun setPrivacySearch(v: Boolean) = viewModelScope.launch {
        prefs.setPrivacySearch(v)
        authRepo.updateProfile(UpdateProfileRequest(privacySearch = v))
    }

    /**
     * Bio visibility has no local preference. Only the server profile receives the level.
     */
    fun setWhoSeesBio(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesBio = PrivacyPrefs.levelToString(level)))
    }

    /**
     * Profile-only as well: the level is converted to its string form and sent without being
     * stored locally.
     */
    fun setWhoSeesGallery(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesGallery = PrivacyPrefs.levelToString(level)))
    }

    fun setWhoSeesMusic(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesMusic = PrivacyPrefs.levelToString(level)))
    }

    fun setWhoSeesGifts(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesGifts = PrivacyPrefs.levelToString(level)))
    }

    // ═══ Приватность тени ════════════════════════════════════════════════════
    fun setWhoSeesShowcase(level: Int) = viewModelScope.launch {
        // Like the other profile-only levels, nothing is written to local preferences.
        authRepo.updateProfile(
            UpdateProfileRequest(whoSeesShowcase = PrivacyPrefs.levelToString(level))
        )
    }

    /**
     * Sends the flag straight to the profile. No local copy is kept.
     */
    fun setGiftsOnProfile(v: Boolean) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(giftsOnProfile = v))
    }

    // ═══ Данные и память ═════════════════════════════════════════════════════
    fun setAutoDownloadWifi(mask: Int) = viewModelScope.launch {
        // The whole mask replaces the stored value. Use the toggle functions to change a single
        // bit.
        prefs.setAutoDownloadWifi(mask)
    }

    fun setAutoDownloadMobile(mask: Int) = viewModelScope.launch {
        prefs.setAutoDownloadMobile(mask)
    }

    /** Локальное переключение бита в чекбоксе. */
    fun toggleAutoDownloadWifi(bit: Int) = viewModelScope.launch {
        // Reads the stored value rather than the state flow, so the flip starts from the last
        // persisted mask.
        val current = prefs.dataStoragePrefs.first().autoDownloadWifi
        prefs.setAutoDownloadWifi(current xor bit)
    }

    fun toggleAutoDownloadMobile(bit: Int) = viewModelScope.launch {
        // Same single-bit flip for the mobile-network mask.
        val current = prefs.dataStoragePrefs.first().autoDownloadMobile
        prefs.setAutoDownloadMobile(current xor bit)
    }

    // ═══ Язык ════════════════════════════════════════════════════════════════
    fun setLanguage(lang: AppLanguage) = viewModelScope.launch {
        // The language is only stored here. Applying it is left to whoever observes language.
        prefs.setLanguage(lang)
    }

    /**
     * Lets the UI dismiss a shown support error. The next openSupportChat also clears it.
     */
    fun clearSupportError() { _supportError.value = null }

    fun openSupportChat(onOpened: (Long, String) -> Unit) {
        // Returns without doing anything while a previous request is still marked as running.
        if (_supportOpening.value) return
        viewModelScope.launch {
            _supportOpening.value = true
            _supportError.value = null
            val result = authRepo.getSupportChat()
            // The flag is cleared before the result is handled, so the onOpened callback already
            // sees supportOpening as false.
            _supportOpening.value = false
            result
                .onSuccess { chat ->
                    // Prefer the support/official member, otherwise the first member
                    val supportMember = chat.members.firstOrNull {
                        OfficialAccounts.isSupport(it) || OfficialAccounts.isOfficial(it)
                    } ?: chat.members.firstOrNull()
                    // A null or blank display name, or a chat with no members at all, falls back
                    // to a fixed title.
                    val title = supportMember?.displayName?.takeIf { it.isNotBlank() }
                        ?: "Qchat Поддержка"
                    // The caller gets the chat id and the chosen title, and navigation is left to
                    // it.
                    onOpened(chat.id, title)
                }
                .onFailure { e ->
                    _supportError.value = ApiErrors.message(e, "Не удалось открыть поддержку")
                }
        }
    }

    // ── App lock ──────────────────────────────────────────────────────────

    fun setAppLockEnabled(enabled: Boolean): Job = viewModelScope.launch {
        // Enabling marks the app as locked right away. Disabling clears the stored PIN hash and
        // biometric flag and marks the app as unlocked.
        prefs.setAppLockEnabled(enabled)
        if (enabled) {
            _appUnlocked.value = false
        } else {
            // An empty hash makes lockAppForBackground and isAppLockRequired treat the lock as
            // off.
            prefs.setAppLockPinHash("")
            prefs.setAppLockBiometric(false)
            _appUnlocked.value = true
        }
    }

    fun setAppLockBiometric(v: Boolean): Job = viewModelScope.launch { prefs.setAppLockBiometric(v) }

    // The PIN must be 4 to 8 digits; only its SHA-256 hash is stored.
    fun setAppLockPin(pin: String): Boolean {
        // Accepts "1234" and rejects "123" or "12a4". Char.isDigit counts any Unicode decimal
        // digit, not only ASCII 0 to 9.
        if (pin.length !in 4..8 || pin.any { !it.isDigit() }) return false
        // The hash is computed synchronously, so the Boolean result reflects only validation, not
        // whether storage succeeded.
        val hash = sha256Hex(pin)
        viewModelScope.launch {
            prefs.setAppLockPinHash(hash)
            // Setting a PIN also turns the lock on. The user who just chose it is marked unlocked,
            // so no prompt follows at once.
            prefs.setAppLockEnabled(true)
            _appUnlocked.value = true
        }
        return true
    }

    /**
     * Sets the flag without checking anything, so callers must verify the PIN or biometric before
     * calling it.
     */
    fun markAppUnlocked() { _appUnlocked.value = true }

    fun lockAppForBackground() {
        // Reads the eagerly collected snapshot, so it works without suspending but reflects
        // storage only once the first emission has arrived.
        val lock = appLockPrefs.value
        if (lock.enabled && lock.pinHash.isNotBlank()) _appUnlocked.value = false
    }

    fun isAppLockRequired(): Boolean {
        val lock = appLockPrefs.value
        // For example, enabled with a non-blank hash and the flag false means the lock is
        // required. A blank hash means it never is.
        return lock.enabled && lock.pinHash.isNotBlank() && !_appUnlocked.value
    }

    // ── Cache and blocked users ───────────────────────────────────────────

    fun refreshCacheStats() {
        viewModelScope.launch {
            // Replaces the whole stats value with a fresh reading from the repository.
            _cacheStats.value = chatRepo.getCacheStats()
        }
    }

    fun clearCache() {
        viewModelScope.launch {
            _cacheClearing.value = true
            _cacheMessage.value = null
            // runCatching turns an exception from clearLocalCache into the failure branch instead
            // of cancelling the coroutine.
            runCatching { chatRepo.clearLocalCache() }
                .onSuccess {
                    // Stats are re-read after a successful clear so the screen shows the reduced
                    // sizes.
                    _cacheStats.value = chatRepo.getCacheStats()
                    _cacheMessage.value = "Кэш очищен"
                }
                .onFailure { e ->
                    _cacheMessage.value = ApiErrors.message(e, "Не удалось очистить кэш")
                }
            // Runs after either branch, so the clearing indicator always ends.
            _cacheClearing.value = false
        }
    }

    fun loadBlocked() {
        viewModelScope.launch {
            _blockedLoading.value = true
            // On failure nothing is reported, and the previous list stays.
            chatRepo.getBlockedUsers()
                .onSuccess { _blockedUsers.value = it }
            _blockedLoading.value = false
        }
    }

    fun unblockUser(userId: Long) {
        viewModelScope.launch {
            chatRepo.unblockUser(userId)
                .onSuccess {
                    // Removes the user by id locally. If the list does not contain that id, it
                    // stays as it was.
                    _blockedUsers.value = _blockedUsers.value.filter { it.id != userId }
                }
        }
    }

    // ── Two-factor (TOTP), from the other version in SettingsViewModelPerAreaRepositories.kt ──

    fun setupTotp(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // A successful setup stores the response for the UI to show and reports success with
            // an empty message.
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

    fun enableTotp(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Success clears the pending setup before the profile refresh, so the setup screen no
            // longer has data to show.
            authRepo.enableTotp(code)
                .onSuccess { r ->
                    _totpSetup.value = null
                    // A failed profile refresh does not change the outcome
                    runCatching { authRepo.refreshProfile() }
                    // Uses the server's message, or a default text when it is blank.
                    onResult(true, r.message.ifBlank { "2FA включена" })
                }
                .onFailure { e ->
                    onResult(false, ApiErrors.message(e, "Неверный код"))
                }
        }
    }

    fun disableTotp(code: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // Mirrors enableTotp: clear the pending setup, refresh the profile, then report the
            // result.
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
        /** Lowercase hex SHA-256 of the UTF-8 bytes of [input]. */
        fun sha256Hex(input: String): String {
            // Encoding is fixed to UTF-8, so the same PIN always produces the same hash. Each byte
            // formats as two lowercase hex digits, with byte -1 giving "ff", so the result is 64
            // characters long.
            val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
