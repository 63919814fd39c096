/*
 * One-time migration that sets the default chat text scale to 0.95 and the UI scale to 0.90, then
 * stores a flag so every later call returns early.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.math.abs

internal suspend fun MutablePreferences.migrateAppearanceScaleDefaultsV2() {
    if (get(AppPreferences.APPEARANCE_SCALE_DEFAULTS_V2) == true) return
    val currentChatTextScale = this[AppPreferences.CHAT_TEXT_SCALE]
    val currentUiScale = this[AppPreferences.APP_UI_SCALE]
    // Migrate only unset values or values still at 1.0; other custom choices are kept.
    if (currentChatTextScale == null || abs(currentChatTextScale - 1.0f) < 0.001f) {
        this[AppPreferences.CHAT_TEXT_SCALE] = 0.95f
    }
    if (currentUiScale == null || abs(currentUiScale - 1.0f) < 0.001f) {
        this[AppPreferences.APP_UI_SCALE] = 0.90f
    }
    // The flag is set even when neither scale changed, so custom values are never checked again.
    this[AppPreferences.APPEARANCE_SCALE_DEFAULTS_V2] = true
}
