/*
 * Fills the window with a surface in the theme's background color and passes the lock and call
 * state down to the lock gate.
 */
package com.wellalix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.ui.settings.SettingsViewModel

@Composable
internal fun SurfaceContent(
    activity: MainActivity,
    showLockGate: Boolean,
    appLock: State<AppLockPrefs>,
    settingsVm: SettingsViewModel,
    incomingFullscreen: State<Boolean>
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Must stay inside Surface so the lock gate and everything below draw over the themed
        // background.
        LockGateContent(activity, showLockGate, appLock, settingsVm, incomingFullscreen)
    }
}
