package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.call.CallSounds
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.NotificationPrefs
import com.wellalix.app.data.local.PrivacyPrefs
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.notify.NotificationHelper
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Privacy setters save a privacy level or flag locally and push it to the
// profile; also refreshes the cached notification preferences.
class SettingsViewModel(
    private val prefs: AppPreferences,
    private val authRepo: AuthRepository,
) : ViewModel() {

    val notificationPrefs: StateFlow<NotificationPrefs> = prefs.notificationPrefs.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), NotificationPrefs()
    )

    // Loads the stored notification prefs into the notification and call-sound caches; failures are ignored.
    private suspend fun refreshNotifCache() {
        runCatching {
            // Reads the store directly rather than the StateFlow, which may still hold its default
            // when nothing is subscribed.
            val fresh = prefs.notificationPrefs.first()
            NotificationHelper.updateCachedPrefs(fresh)
            CallSounds.updateCachedPrefs(fresh)
        }
    }

    companion object {
        fun sha256Hex(input: String): String {
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
            // "%02x" pads each byte to two lowercase hex digits, so the 32-byte digest always
            // gives 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * The local save runs before the profile push, so it is kept whatever the push does.
     */
    fun setPrivacyLastSeenLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyLastSeenLevel(level)
        val showLastSeen = level < 2  // levels 2 and above hide last seen
        prefs.setPrivacyLastSeen(showLastSeen)
        authRepo.updateProfile(UpdateProfileRequest(
            privacyLastSeen     = showLastSeen,
            privacyLastSeenMode = PrivacyPrefs.levelToString(level),
        ))
    }
    fun setPrivacyProfilePhotoLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyProfilePhotoLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(privacyProfilePhotoMode = PrivacyPrefs.levelToString(level)))
    }
    fun setPrivacyMessagesLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyMessagesLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(privacyMessagesMode = PrivacyPrefs.levelToString(level)))
    }
    fun setPrivacyAddGroupsLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyAddGroupsLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(privacyAddGroupsMode = PrivacyPrefs.levelToString(level)))
    }
    fun setPrivacyCallsLevel(level: Int): Job = viewModelScope.launch {
        prefs.setPrivacyCallsLevel(level)
        authRepo.updateProfile(UpdateProfileRequest(privacyCallsMode = PrivacyPrefs.levelToString(level)))
    }
    /**
     * Leaves the stored last-seen level unchanged, so the flag and the level can disagree.
     */
    fun setPrivacyLastSeen(v: Boolean): Job = viewModelScope.launch {
        prefs.setPrivacyLastSeen(v)
        authRepo.updateProfile(UpdateProfileRequest(privacyLastSeen = v))
    }

}
