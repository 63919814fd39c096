/*
 * Maps each Preferences snapshot to a PrivacyPrefs with fixed defaults for absent keys and emits
 * it to the wrapped collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Настройки приватности */
class PrivacyPrefsFlowCollector(
    private val collector: FlowCollector<PrivacyPrefs>,
) : FlowCollector<Preferences> {
    /**
     * Phone and email visibility flags default to false and the phone level defaults to 2, while
     * the other flags default to true and the other levels to 0.
     */
    override suspend fun emit(value: Preferences) {
        // Уровни видимости ограничены диапазоном 0..2
        val prefs = PrivacyPrefs(
            value[AppPreferences.PRIVACY_LAST_SEEN] ?: true,
            value[AppPreferences.PRIVACY_ONLINE] ?: true,
            value[AppPreferences.PRIVACY_PHONE] ?: false,
            value[AppPreferences.PRIVACY_EMAIL] ?: false,
            value[AppPreferences.PRIVACY_SEARCH] ?: true,
            (value[AppPreferences.PRIVACY_LAST_SEEN_LEVEL] ?: 0).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_PHOTO_LEVEL] ?: 0).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_MESSAGES_LEVEL] ?: 0).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_ADD_GROUPS_LEVEL] ?: 0).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_CALLS_LEVEL] ?: 0).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_ONLINE_LEVEL] ?: 0).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_PHONE_LEVEL] ?: 2).coerceIn(0, 2),
            (value[AppPreferences.PRIVACY_SEARCH_LEVEL] ?: 0).coerceIn(0, 2),
        )
        // Clamping example: a stored level of 5 arrives as 2 and -1 as 0, so downstream never sees
        // a level outside the range.
        collector.emit(prefs)
    }
}
