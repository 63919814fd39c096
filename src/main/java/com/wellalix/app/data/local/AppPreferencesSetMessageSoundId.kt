/*
 * Stores the message sound id only after passing it through MessageSounds.normalize, so the saved
 * value is whatever that returns.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.wellalix.app.call.MessageSounds

internal fun MutablePreferences.setMessageSoundId(id: String) {
    this[AppPreferences.NOTIF_MESSAGE_SOUND] = MessageSounds.normalize(id)
}
