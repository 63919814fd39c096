/*
 * Composable wrapper that shows AppLockSettingsScreen and gives it an AppLockSettingsPopBack on
 * the same controller as its back action.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.AppLockSettingsScreen

class AppLockSettingsContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        AppLockSettingsScreen(onBack = AppLockSettingsPopBack(navController))
    }
}
