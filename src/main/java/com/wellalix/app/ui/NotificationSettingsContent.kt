/*
 * Returns a composable lambda that renders NotificationSettingsScreen, whose onBack is a
 * NotificationSettingsPopBack created from the given controller each time the lambda runs.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.NotificationSettingsScreen

internal fun NotificationSettingsContent(navController: NavHostController):
    @Composable
    () -> Unit =
    {
        NotificationSettingsScreen(onBack = NotificationSettingsPopBack(navController))
    }
