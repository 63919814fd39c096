/*
 * Composable content for the accent color route that renders AccentColorScreen with an
 * AccentColorPopBack built from the same navController.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.AccentColorScreen

internal class AccentColorContent(private val navController: NavHostController) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AccentColorScreen(AccentColorPopBack(navController))
    }
}
