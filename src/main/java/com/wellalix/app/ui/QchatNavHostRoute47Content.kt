package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.DataStorageScreen

/**
 * A new callback is built on each run, capturing only the controller.
 */
internal fun QchatNavHostRoute47Content(navController: NavHostController):
    @Composable
    () -> Unit =
    {
        DataStorageScreen(onBack = QchatNavHostRoute47ContentPopBack(navController))
    }
