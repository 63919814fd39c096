/*
 * Produces the theme settings destination body. Backable gets a ThemeSettingsBack handler, and its
 * content builds the ThemeSettingsContent lambda and calls it at once, so both back handlers pop
 * the same controller.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun ThemeSettingsRoute(navController: NavHostController):
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = ThemeSettingsBack(navController)){ThemeSettingsContent(navController).invoke()}
    }
