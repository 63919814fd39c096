package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.PrivacyPrefs
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val prefs: AppPreferences,
    private val authRepo: AuthRepository,
    val currentUser: StateFlow<UserDto?>
) : ViewModel() {

    // Prefers a fresh profile from the server, falls back to the locally known user,
    // then mirrors its privacy settings into the local preferences.
    private suspend fun syncPrivacyFromServer() {
        // Either source may throw or yield null; runCatching turns both into null, so a failed
        // refresh falls back to the locally known user instead of aborting.
        val result = runCatching { authRepo.refreshProfile().getOrNull() }.getOrNull()
            ?: runCatching { authRepo.getCurrentUser().first() }.getOrNull()
        // With neither source available, stored preferences are left unchanged.
        val dto = result ?: return
        prefs.setPrivacyPhone(dto.privacyPhone)
        prefs.setPrivacyEmail(dto.privacyEmail)
        prefs.setPrivacyLastSeen(dto.privacyLastSeen)
        prefs.setPrivacyOnline(dto.privacyOnline)
        prefs.setPrivacySearch(dto.privacySearch)
        prefs.setPrivacyLastSeenLevel(PrivacyPrefs.stringToLevel(dto.whoSeesLastSeen))
        prefs.setPrivacyProfilePhotoLevel(PrivacyPrefs.stringToLevel(dto.whoSeesPhoto))
        prefs.setPrivacyMessagesLevel(PrivacyPrefs.stringToLevel(dto.whoCanMessage))
        prefs.setPrivacyAddGroupsLevel(PrivacyPrefs.stringToLevel(dto.whoCanAddToGroups))
        prefs.setPrivacyCallsLevel(PrivacyPrefs.stringToLevel(dto.whoCanCall))
    }

    fun setThemeMode(mode: ThemeMode): Job = viewModelScope.launch { prefs.setThemeMode(mode) }

    /**
     * The cache is refreshed only after the write, in the same coroutine, so it sees the new
     * value.
     */
    fun setNotificationEnabled(v: Boolean): Job =
        viewModelScope.launch { prefs.setNotificationEnabled(v); refreshNotifCache() }
    fun setNotificationPreview(v: Boolean): Job =
        viewModelScope.launch { prefs.setNotificationPreview(v); refreshNotifCache() }
    fun setNotificationPrivate(v: Boolean): Job =
        viewModelScope.launch { prefs.setNotificationPrivate(v); refreshNotifCache() }

    companion object {
        fun sha256Hex(input: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            // %02x pads each byte to two lowercase digits, so 0x0a becomes "0a" and the result is
            // always 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
