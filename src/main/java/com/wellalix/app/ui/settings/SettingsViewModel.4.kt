package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.local.AppPreferences
import kotlinx.coroutines.launch

// Setters that save notification and sound options to preferences and then refresh
// the notification cache.
class SettingsViewModel(
    private val prefs: AppPreferences,
) : ViewModel() {

    // ── Notification toggles ──────────────────────────────────────────────────
    fun setNotificationGroups(v: Boolean) = viewModelScope.launch {
        // The save runs before the cache refresh in one coroutine, so the refresh starts only
        // after the save returns. Swapping the two would run the refresh before the new value is
        // stored.
        prefs.setNotificationGroups(v)
        refreshNotifCache()
    }

    /**
     * Each setter launches in viewModelScope and returns its Job. That scope is cancelled when the
     * ViewModel is cleared, which can stop a pending save or its refresh.
     */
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
}
