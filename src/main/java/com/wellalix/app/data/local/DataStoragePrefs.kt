/*
 * Holds the auto-download values for Wi-Fi and mobile connections, both defaulting to 15.
 */
package com.wellalix.app.data.local

data class DataStoragePrefs(
    val autoDownloadWifi: Int = 15,
    val autoDownloadMobile: Int = 15
)
