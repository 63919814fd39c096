/*
 * Saves the call ringtone id after passing it through CallRingtones.normalize, so only the
 * normalized form is stored.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.wellalix.app.call.CallRingtones

internal fun MutablePreferences.setCallRingtoneId(id: String) {
    this[AppPreferences.NOTIF_CALL_RINGTONE] = CallRingtones.normalize(id)
}
