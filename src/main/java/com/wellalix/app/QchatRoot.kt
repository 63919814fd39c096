package com.wellalix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.GroupCallController
import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.ui.QchatNavHost
import com.wellalix.app.ui.call.CallOverlay
import com.wellalix.app.ui.call.GroupCallOverlay
import com.wellalix.app.ui.settings.AppLockGate
import com.wellalix.app.ui.settings.SettingsViewModel
import com.wellalix.app.ui.theme.ThemeStyle

/** The app's screens (the navigation host) with the 1:1 and group call overlays drawn above them. */
@Composable
fun QchatRoot(groupCallController: GroupCallController, callManager: CallManager) {
    Box(Modifier.fillMaxSize()) {
        QchatNavHost()
        CallOverlay(callManager)
        GroupCallOverlay(groupCallController)
    }
}

/**
 * OnCreateContent's settings, inside the language provider, handed to the UI-scale, theme and
 * surface layers as states.
 */
@Composable
internal fun OnCreateProvidedContent(
    appearance: ChatAppearancePrefs,
    isDark: Boolean,
    themeStyle: ThemeStyle,
    customAccent: Color?,
    activity: MainActivity,
    showLockScreen: Boolean,
    appLockPrefs: AppLockPrefs,
    settingsVm: SettingsViewModel,
    incomingFullscreenUi: Boolean,
) {
    DensityScaleContent(
        rememberUpdatedState(appearance), isDark, themeStyle, customAccent, activity, showLockScreen,
        rememberUpdatedState(appLockPrefs), settingsVm, rememberUpdatedState(incomingFullscreenUi),
    )
}

/**
 * The app under its PIN gate. The gate is drawn over the app rather than in its place, so the
 * screens keep their state while locked; a ringing call's full-screen UI is not hidden by it.
 */
@Composable
internal fun LockGateContent(
    activity: MainActivity,
    showLockGate: Boolean,
    appLock: State<AppLockPrefs>,
    settingsVm: SettingsViewModel,
    incomingFullscreen: State<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        QchatRoot(groupCallController = activity.groupCallController, callManager = activity.callManager)
        if (showLockGate && !incomingFullscreen.value) {
            AppLockGate(
                pinHash = appLock.value.pinHash,
                biometric = appLock.value.biometric,
                onUnlock = { settingsVm.markAppUnlocked() },
            )
        }
    }
}
