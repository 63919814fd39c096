package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.PrivacyPrefs
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.repository.AuthRepository
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.text.Charsets

// Privacy toggles store the value in preferences and then push the matching
// profile update to the server; the "who sees" levels only update the profile.
class SettingsViewModel(
    private val prefs: AppPreferences,
    private val authRepo: AuthRepository
) : ViewModel() {

    // ── Privacy ───────────────────────────────────────────────────────────

    fun setPrivacyOnline(v: Boolean) = viewModelScope.launch {
        // The preference is written before the server call, so the local value is already changed
        // if the update throws or the scope is cancelled.
        prefs.setPrivacyOnline(v)
        authRepo.updateProfile(UpdateProfileRequest(showOnlineStatus = v))
    }

    fun setPrivacyPhone(v: Boolean) = viewModelScope.launch {
        prefs.setPrivacyPhone(v)
        authRepo.updateProfile(UpdateProfileRequest(allowPhoneLogin = v))
    }

    fun setPrivacyEmail(v: Boolean) = viewModelScope.launch {
        prefs.setPrivacyEmail(v)
        authRepo.updateProfile(UpdateProfileRequest(allowEmailLogin = v))
    }

    fun setPrivacySearch(v: Boolean) = viewModelScope.launch {
        prefs.setPrivacySearch(v)
        authRepo.updateProfile(UpdateProfileRequest(showInSearch = v))
    }

    /**
     * Levels are not written to preferences; only the converted string reaches the server.
     */
    fun setWhoSeesBio(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesBio = PrivacyPrefs.levelToString(level)))
    }

    fun setWhoSeesGallery(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesGallery = PrivacyPrefs.levelToString(level)))
    }

    fun setWhoSeesMusic(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesMusic = PrivacyPrefs.levelToString(level)))
    }

    fun setWhoSeesGifts(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(whoSeesGifts = PrivacyPrefs.levelToString(level)))
    }

    companion object {
        /**
         * Hashes the UTF-8 bytes of [input] with SHA-256 and returns the
         * digest as a lowercase hex string.
         */
        fun sha256Hex(input: String): String {
            // The UTF-8 encoding is fixed, so the hash does not depend on the platform's default
            // charset.
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            // Each signed byte is formatted as two hex digits, so -1 becomes "ff" and 10 becomes
            // "0a". The 32-byte digest always yields 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }

    }
}
