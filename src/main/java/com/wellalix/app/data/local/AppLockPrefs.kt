package com.wellalix.app.data.local

/** App-lock settings; the defaults (lock off, no PIN) stand until DataStore has answered. */
data class AppLockPrefs(
    val enabled: Boolean = false,
    val pinHash: String = "",
    val biometric: Boolean = false,
)
