package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.CacheStats
import com.wellalix.app.data.repository.ChatRepository
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val prefs: AppPreferences,
    private val chatRepo: ChatRepository
) : ViewModel() {

    private val _appUnlocked = MutableStateFlow(false)

    fun setAppLockEnabled(enabled: Boolean): Job = viewModelScope.launch {
        prefs.setAppLockEnabled(enabled)
        if (enabled) {
            _appUnlocked.value = false
        } else {
            // Disabling wipes the PIN and biometric choice, so enabling again requires a new PIN.
            prefs.setAppLockPinHash("")
            prefs.setAppLockBiometric(false)
            _appUnlocked.value = true
        }
    }

    fun setAppLockBiometric(v: Boolean): Job = viewModelScope.launch { prefs.setAppLockBiometric(v) }

    // The PIN must be 4 to 8 digits; only its SHA-256 hash is stored.
    fun setAppLockPin(pin: String): Boolean {
        // Validation runs synchronously, so the caller gets false at once for bad input. True is
        // returned before the hash is saved.
        if (pin.length !in 4..8 || pin.any { !it.isDigit() }) return false
        val hash = sha256Hex(pin)
        viewModelScope.launch {
            prefs.setAppLockPinHash(hash)
            prefs.setAppLockEnabled(true)
            // The user who just set the PIN is not asked for it straight away.
            _appUnlocked.value = true
        }
        return true
    }

    fun markAppUnlocked() { _appUnlocked.value = true }

    fun lockAppForBackground() {
        val lock = appLockPrefs.value
        if (lock.enabled && lock.pinHash.isNotBlank()) _appUnlocked.value = false
    }

    fun isAppLockRequired(): Boolean {
        val lock = appLockPrefs.value
        // The lock applies only when it is enabled and a PIN hash exists, so enabling without
        // setting a PIN never locks the app.
        return lock.enabled && lock.pinHash.isNotBlank() && !_appUnlocked.value
    }

    /**
     * Eagerly keeps this value current, so the synchronous checks below read the latest saved lock
     * settings instead of waiting for a collector.
     */
    private val appLockPrefs: StateFlow<AppLockPrefs> = prefs.appLockPrefs.stateIn(
        viewModelScope, SharingStarted.Eagerly, AppLockPrefs()
    )

    private val _cacheStats = MutableStateFlow(CacheStats())
    val cacheStats: StateFlow<CacheStats> = _cacheStats

    private val _cacheClearing = MutableStateFlow(false)

    private val _cacheMessage = MutableStateFlow<String?>(null)

    private val _blockedUsers = MutableStateFlow<List<UserDto>>(emptyList())

    private val _blockedLoading = MutableStateFlow(false)

    fun refreshCacheStats() {
        viewModelScope.launch {
            _cacheStats.value = chatRepo.getCacheStats()
        }
    }

    fun clearCache() {
        viewModelScope.launch {
            _cacheClearing.value = true
            _cacheMessage.value = null
            runCatching { chatRepo.clearLocalCache() }
                .onSuccess {
                    _cacheStats.value = chatRepo.getCacheStats()
                    _cacheMessage.value = "Кэш очищен"
                }
                .onFailure { e ->
                    _cacheMessage.value = ApiErrors.message(e, "Не удалось очистить кэш")
                }
            // This is reset after both success and failure, so the clearing flag cannot stay on.
            _cacheClearing.value = false
        }
    }

    fun loadBlocked() {
        viewModelScope.launch {
            _blockedLoading.value = true
            // On failure the previous list is kept.
            chatRepo.getBlockedUsers()
                .onSuccess { _blockedUsers.value = it }
            _blockedLoading.value = false
        }
    }

    fun unblockUser(userId: Long) {
        viewModelScope.launch {
            chatRepo.unblockUser(userId)
                .onSuccess {
                    // The row is removed locally without reloading the list.
                    _blockedUsers.value = _blockedUsers.value.filter { it.id != userId }
                }
        }
    }

    companion object {
        fun sha256Hex(input: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
