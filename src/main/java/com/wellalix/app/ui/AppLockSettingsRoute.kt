/*
 * Builds the app lock settings destination. Backable pops through AppLockSettingsBack, the screen
 * gets its own pop through AppLockSettingsContent, and scope and backStackEntry go unused.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AppLockSettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = AppLockSettingsBack(navController)) { AppLockSettingsContent(navController)() }
    }
}
