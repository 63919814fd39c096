/*
 * Destination body for accent color that hands Backable a back callback and the screen content on
 * each invocation, both wrapping the same navController.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AccentColorRoute(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Neither scope nor entry is read, so this route takes no arguments from the back stack
        // entry.
        Backable(AccentColorBack(navController), AccentColorContent(navController))
    }
}
