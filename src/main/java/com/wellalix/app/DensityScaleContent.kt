package com.wellalix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.wellalix.app.data.local.AppLockPrefs
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.ui.settings.SettingsViewModel
import com.wellalix.app.ui.theme.ThemeStyle

/**
 * Scales the whole UI proportionally. We achieve uniform scaling — every dp, sp
 * and text size — by providing a [Density] whose density is multiplied by the
 * user's scale; sp already follows density. Material3 typography is dp/sp based, so all text follows.
 */
@Composable
internal fun DensityScaleContent(
    appearance: State<ChatAppearancePrefs>,
    darkTheme: Boolean,
    style: ThemeStyle,
    accentOverride: Color?,
    activity: MainActivity,
    showLockGate: Boolean,
    appLock: State<AppLockPrefs>,
    settingsVm: SettingsViewModel,
    incomingFullscreen: State<Boolean>
) {
    // This is read outside the provider below, so it is the unscaled density and the user scale is
    // applied once rather than compounding.
    val outer = LocalDensity.current
    // Rebuilt only when the scale or outer density changes; e.g. density 2.75 and scale 1.2 give
    // 3.3, while fontScale 1.0 stays 1.0.
    val scaled = remember(appearance.value.uiScale, outer) {
        Density(
            density = outer.density * appearance.value.uiScale,
            fontScale = outer.fontScale
        )
    }
    CompositionLocalProvider(LocalDensity provides scaled) {
        ThemeContent(darkTheme, style, accentOverride, activity, showLockGate, appLock, settingsVm, incomingFullscreen)
    }
}
