/*
 * Composable wrapper that renders TwoFactorSettingsScreen with a TwoFactorSettingsPopBack on the
 * same controller as its onBack.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.TwoFactorSettingsScreen

class TwoFactorSettingsContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        TwoFactorSettingsScreen(onBack = TwoFactorSettingsPopBack(navController))
    }
}
