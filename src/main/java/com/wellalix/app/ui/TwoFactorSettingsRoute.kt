/*
 * Composable body of the two-factor settings destination: it calls Backable with a
 * TwoFactorSettingsBack and, as content, builds and invokes a TwoFactorSettingsContent. The
 * Backable callback and the screen's own callback both pop the same controller.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class TwoFactorSettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = TwoFactorSettingsBack(navController)) { TwoFactorSettingsContent(navController)() }
    }
}
