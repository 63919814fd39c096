package com.wellalix.app

import com.wellalix.app.util.CrashGuard

import kotlinx.coroutines.delay

/** If the app survives a moment after start, mark it healthy with [CrashGuard]. */
internal suspend fun MainActivity.markHealthyAfterDelay() {
    // A crash within 1.5 seconds of start leaves the app unmarked.
    delay(1_500L)
    CrashGuard.markHealthy(this)
}
