/*
 * Stores the mobile-data auto-download mask integer exactly as passed in.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAutoDownloadMobile(mask: Int) {
    this[AppPreferences.AUTO_DOWNLOAD_MOBILE] = mask
}
