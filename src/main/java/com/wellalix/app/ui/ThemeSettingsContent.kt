/*
 * Returns a composable lambda that shows ThemeSettingsScreen, giving it a new ThemeSettingsPopBack
 * each time the lambda runs.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.ThemeSettingsScreen

internal fun ThemeSettingsContent(navController: NavHostController):
    @Composable
    () -> Unit =
    {
        ThemeSettingsScreen(onBack = ThemeSettingsPopBack(navController))
    }
