/*
 * Writes the chosen clip quality into preferences as its key value.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setClipQuality(quality: ClipQuality) {
    this[AppPreferences.CLIP_QUALITY] = quality.key
}
