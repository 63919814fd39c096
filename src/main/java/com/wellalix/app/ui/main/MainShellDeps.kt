package com.wellalix.app.ui.main

import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.repository.AuthRepository

/**
 * Dependencies used by the main shell.
 */
interface MainShellDeps {
    /**
     * Exposed as functions, so implementers decide whether instances are shared.
     */
    fun authRepository(): AuthRepository
    fun appPreferences(): AppPreferences
}
