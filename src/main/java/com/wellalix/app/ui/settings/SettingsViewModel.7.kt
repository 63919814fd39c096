package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.PrivacyPrefs
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.ui.components.OfficialAccounts
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.text.Charsets

class SettingsViewModel(
    private val prefs: AppPreferences,
    private val authRepo: AuthRepository
) : ViewModel() {
    private val _supportOpening = MutableStateFlow(false)
    private val _supportError = MutableStateFlow<String?>(null)

    companion object {
        fun sha256Hex(input: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
            // "%02x" gives each byte two lowercase hex digits, so a SHA-256 digest always yields
            // 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }

    // ═══ Приватность тени ════════════════════════════════════════════════════
    fun setWhoSeesShowcase(level: Int) = viewModelScope.launch {
        authRepo.updateProfile(
            UpdateProfileRequest(showShowcaseTo = PrivacyPrefs.levelToString(level))
        )
    }

    fun setGiftsOnProfile(v: Boolean) = viewModelScope.launch {
        authRepo.updateProfile(UpdateProfileRequest(giftsOnProfile = v))
    }

    // ═══ Данные и память ═════════════════════════════════════════════════════
    fun setAutoDownloadWifi(mask: Int) = viewModelScope.launch {
        prefs.setAutoDownloadWifi(mask)
    }

    fun setAutoDownloadMobile(mask: Int) = viewModelScope.launch {
        prefs.setAutoDownloadMobile(mask)
    }

    /** Локальное переключение бита в чекбоксе. */
    fun toggleAutoDownloadWifi(bit: Int) = viewModelScope.launch {
        val current = prefs.dataStoragePrefs.first().autoDownloadWifi
        // XOR flips only the given bit and keeps the others; for example, stored mask 0b0101
        // toggled with bit 0b0100 becomes 0b0001. The current mask is read once from the first
        // emission.
        prefs.setAutoDownloadWifi(current xor bit)
    }

    fun toggleAutoDownloadMobile(bit: Int) = viewModelScope.launch {
        val current = prefs.dataStoragePrefs.first().autoDownloadMobile
        prefs.setAutoDownloadMobile(current xor bit)
    }

    // ═══ Язык ════════════════════════════════════════════════════════════════
    fun setLanguage(lang: AppLanguage) = viewModelScope.launch {
        prefs.setLanguage(lang)
    }

    fun clearSupportError() { _supportError.value = null }

    fun openSupportChat(onOpened: (Long, String) -> Unit) {
        // Returns early while a lookup is still in flight, so repeated taps do not start a second
        // support-chat request.
        if (_supportOpening.value) return
        viewModelScope.launch {
            _supportOpening.value = true
            // Any earlier error is dropped when a new attempt starts.
            _supportError.value = null
            val result = authRepo.getSupportChat()
            // Cleared before the result is handled, so a failure also re-enables opening.
            _supportOpening.value = false
            result
                .onSuccess { chat ->
                    // Prefer the support/official member, otherwise the first member
                    val supportMember = chat.members.firstOrNull {
                        OfficialAccounts.isSupport(it) || OfficialAccounts.isOfficial(it)
                    } ?: chat.members.firstOrNull()
                    // A null or blank display name falls back to the default support title.
                    val title = supportMember?.displayName?.takeIf { it.isNotBlank() }
                        ?: "Qchat Поддержка"
                    onOpened(chat.id, title)
                }
                .onFailure { e ->
                    _supportError.value = ApiErrors.message(e, "Не удалось открыть поддержку")
                }
        }
    }
}
