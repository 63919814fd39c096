/*
 * Builds one NotificationPrefs from each Preferences snapshot and emits it downstream, with fixed
 * defaults for absent keys and per-category fallbacks to the general sound and vibration flags.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.wellalix.app.call.CallRingtones
import com.wellalix.app.call.MessageSounds
import kotlinx.coroutines.flow.FlowCollector

/** Настройки уведомлений */
class NotificationPrefsFlowCollector(
    private val collector: FlowCollector<NotificationPrefs>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Общие флаги звука и вибрации служат значениями по умолчанию для раздельных настроек
        val sound = value[AppPreferences.NOTIF_SOUND] ?: true
        // Call sound and call vibration do not use these general flags and default to true on
        // their own.
        val vibration = value[AppPreferences.NOTIF_VIBRATION] ?: true
        // Example: NOTIF_SOUND stored as false with no NOTIF_SOUND_MESSAGES or NOTIF_SOUND_GROUPS
        // gives false for both, while NOTIF_SOUND_CALLS still defaults to true. The raw ringtone
        // and message sound values are null when unset and go through normalize.
        val prefs = NotificationPrefs(
            value[AppPreferences.NOTIF_ENABLED] ?: true,
            value[AppPreferences.NOTIF_PREVIEW] ?: true,
            value[AppPreferences.NOTIF_PRIVATE] ?: true,
            value[AppPreferences.NOTIF_GROUPS] ?: true,
            value[AppPreferences.NOTIF_MENTIONS_ONLY] ?: false,
            value[AppPreferences.NOTIF_SOUND_MESSAGES] ?: sound,
            value[AppPreferences.NOTIF_SOUND_GROUPS] ?: sound,
            value[AppPreferences.NOTIF_SOUND_CALLS] ?: true,
            value[AppPreferences.NOTIF_VIBRATION_MESSAGES] ?: vibration,
            value[AppPreferences.NOTIF_VIBRATION_CALLS] ?: true,
            CallRingtones.normalize(value[AppPreferences.NOTIF_CALL_RINGTONE]),
            MessageSounds.normalize(value[AppPreferences.NOTIF_MESSAGE_SOUND]),
        )
        // Each upstream snapshot yields exactly one NotificationPrefs here.
        collector.emit(prefs)
    }
}
