/*
 * Records whether the phone sync prompt is done in mutable DataStore preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPhoneSyncPromptDone(done: Boolean) {
    this[AppPreferences.PHONE_SYNC_PROMPT_DONE] = done
}
