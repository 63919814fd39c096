/*
 * Stores the notification preview flag under the NOTIF_PREVIEW key.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationPreview(value: Boolean) {
    this[AppPreferences.NOTIF_PREVIEW] = value
}
