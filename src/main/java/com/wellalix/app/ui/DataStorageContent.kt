/*
 * Returns a composable lambda that shows DataStorageScreen, giving it a new DataStoragePopBack
 * each time the lambda runs.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.DataStorageScreen

internal fun DataStorageContent(navController: NavHostController):
    @Composable
    () -> Unit =
    {
        DataStorageScreen(onBack = DataStoragePopBack(navController))
    }
