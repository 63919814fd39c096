/*
 * Stores the Wi-Fi auto-download mask integer exactly as passed in.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAutoDownloadWifi(mask: Int) {
    this[AppPreferences.AUTO_DOWNLOAD_WIFI] = mask
}
