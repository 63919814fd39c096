/*
 * Wraps the surface layer in the app theme built from dark mode, style and optional accent; other
 * arguments pass through unchanged.
 */
package com.wellalix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.ui.settings.SettingsViewModel
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.app.ui.theme.ThemeStyle

@Composable
internal fun ThemeContent(
    darkTheme: Boolean,
    style: ThemeStyle,
    accentOverride: Color?,
    activity: MainActivity,
    showLockGate: Boolean,
    appLock: State<AppLockPrefs>,
    settingsVm: SettingsViewModel,
    incomingFullscreen: State<Boolean>
) {
    // Inside this block, MaterialTheme colors read by the surface follow these settings.
    QchatTheme(darkTheme, style, accentOverride) {
        SurfaceContent(activity, showLockGate, appLock, settingsVm, incomingFullscreen)
    }
}
