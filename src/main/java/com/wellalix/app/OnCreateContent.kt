/*
 * Builds the activity's root Compose content, showing a bare safe-mode screen or the full app. In
 * full mode it reads theme, appearance, language and app-lock state from the settings view model
 * and turns them into a dark flag, theme style and accent for the provided content. It also
 * forwards call-manager state and incoming-call events to the activity and its notifications. A
 * resume observer turns the activity's idle-lock flag into a background lock.
 */
package com.wellalix.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.os.LocaleListCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

import com.wellalix.app.call.CallEvent
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.settings.SettingsViewModel
import com.wellalix.app.ui.theme.ThemeStyle

/**
 * Extracted content for [MainActivity.onCreate].
 */
class OnCreateContent(
    private val safeMode: Boolean,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        // Safe mode returns before the view model is obtained, so no settings or call flows are
        // read there.
        if (safeMode) {
            MaterialTheme {
                SafeModeScreen()
            }
            return
        }

        val settingsVm: SettingsViewModel = hiltViewModel()
        val mode by settingsVm.themeMode.collectAsState()
        val appearance by settingsVm.chatAppearance.collectAsState()
        val language by settingsVm.language.collectAsState()
        val appLockPrefs by settingsVm.appLockPrefs.collectAsState()
        val nightTick = remember { mutableIntStateOf(0) }
        // Keyed on the schedule flag, so turning it off ends the loop and turning it on starts a
        // fresh one; each minute the tick goes from, say, 3 to 4, which invalidates the remembered
        // night check below.
        LaunchedEffect(appearance.nightScheduleEnabled) {
            while (appearance.nightScheduleEnabled) {
                delay(60_000L)
                nightTick.value++
            }
        }
        // Any language other than EN maps to the "ru" tag.
        LaunchedEffect(language) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(
                    if (language == AppLanguage.EN) "en" else "ru"
                )
            )
        }
        val systemDark = isSystemInDarkTheme()
        // Recomputed only when the appearance changes or the minute tick advances, so night start
        // and end are noticed within about a minute.
        val nightOverride = remember(appearance, nightTick.value) { appearance.isNightNow() }
        // The night schedule forces a dark theme unless the user picked the light one explicitly.
        val effectiveSystemDark = if (nightOverride && mode != ThemeMode.LIGHT) true else systemDark
        // This when has no else branch, so a new ThemeMode value will not compile until it is
        // given a dark or light choice here.
        val isDark = when (mode) {
            ThemeMode.SYSTEM -> effectiveSystemDark
            ThemeMode.LIGHT -> false
            ThemeMode.DARK, ThemeMode.QPAY, ThemeMode.MIDNIGHT, ThemeMode.OCEAN,
            ThemeMode.EMBER, ThemeMode.AURORA, ThemeMode.NOIR -> true
        }
        // Modes without their own style, including SYSTEM, LIGHT and DARK, fall back to the
        // default style.
        val themeStyle = when (mode) {
            ThemeMode.QPAY -> ThemeStyle.QPAY
            ThemeMode.MIDNIGHT -> ThemeStyle.MIDNIGHT
            ThemeMode.OCEAN -> ThemeStyle.OCEAN
            ThemeMode.EMBER -> ThemeStyle.EMBER
            ThemeMode.AURORA -> ThemeStyle.AURORA
            ThemeMode.NOIR -> ThemeStyle.NOIR
            else -> ThemeStyle.DEFAULT
        }
        // An ARGB value of 0 means no custom accent.
        val customAccent = if (appearance.accentColorArgb == 0) null else Color(appearance.accentColorArgb)
        val appUnlocked by settingsVm.appUnlocked.collectAsState()
        // A lock with a blank PIN hash counts as inactive even when enabled.
        val lockActive = appLockPrefs.enabled && appLockPrefs.pinHash.isNotBlank()
        val showLockScreen = lockActive && !appUnlocked

        val callUi by activity.callManager.uiState.collectAsState()
        val callActive by activity.callManager.active.collectAsState()
        val incomingFullscreenUi by activity.callManager.incomingFullscreenUi.collectAsState()
        // Re-syncs the overlay when the call UI state, the active call's video flag or its call id
        // changes.
        LaunchedEffect(callUi, callActive?.video, callActive?.callId) {
            activity.syncCallOverlay()
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on lockActive so the observer is rebuilt with the current value; onDispose removes
        // the old one to avoid duplicate observers.
        DisposableEffect(lifecycleOwner, lockActive) {
            val lifecycleObserver = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME && lockActive && activity.idleLockRequest) {
                    settingsVm.lockAppForBackground()
                    // Clearing the flag after locking keeps later resumes from locking again until
                    // the activity sets it anew.
                    activity.idleLockRequest = false
                }
            }
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            onDispose { lifecycleOwner.lifecycle.removeObserver(lifecycleObserver) }
        }

        ProvideL10n(language) {
            OnCreateProvidedContent(
                appearance = appearance,
                isDark = isDark,
                themeStyle = themeStyle,
                customAccent = customAccent,
                activity = activity,
                showLockScreen = showLockScreen,
                appLockPrefs = appLockPrefs,
                settingsVm = settingsVm,
                incomingFullscreenUi = incomingFullscreenUi
            )
        }
        // The Unit key runs this once when the content first enters composition.
        LaunchedEffect(Unit) {
            activity.handleIntentIfNeeded(activity.intent)
        }
        LaunchedEffect(activity.callManager) {
            // collectLatest cancels the handling of an event still in progress when a newer one
            // arrives; ended calls need no action here.
            activity.callManager.eventFlow.collectLatest { event ->
                when (event) {
                    is CallEvent.IncomingCallReceived -> {
                        activity.notifications.showIncomingCall(
                            peerUid = event.offer.fromUid,
                            peerLabel = event.peerLabel,
                            video = event.offer.video,
                            callId = event.offer.callId,
                        )
                    }
                    is CallEvent.CallEnded -> {}
                }
            }
        }
    }
}
