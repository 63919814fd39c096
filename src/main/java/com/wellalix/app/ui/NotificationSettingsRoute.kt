/*
 * Builds the notification settings destination body and wraps it in Backable with a
 * NotificationSettingsBack handler. The content lambda is rebuilt from the controller and invoked
 * inline wherever Backable places its content.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun NotificationSettingsRoute(navController: NavHostController):
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = NotificationSettingsBack(navController)){NotificationSettingsContent(navController).invoke()}
    }
