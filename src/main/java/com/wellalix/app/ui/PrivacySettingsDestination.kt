/*
 * Shows the privacy settings route as a composable lambda, wrapping PrivacySettingsScreen in
 * Backable and building every callback from privacy helper functions that take the controller.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.PrivacySettingsScreen

class PrivacySettingsDestination(
    private val navController: NavHostController,
    private val rootView: View,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = privacyBack(navController)) {
            // The order of the arguments matters: pop back comes first, then blocked, sessions,
            // two-factor and app lock. All but the first also take rootView.
            PrivacySettingsScreen(privacyPopBack(navController), privacyOpenBlocked(navController, rootView), privacyOpenSessions(navController, rootView), privacyOpenTwoFactor(navController, rootView), privacyOpenAppLock(navController, rootView))
        }
    }
}
