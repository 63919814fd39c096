/*
 * Returns a destination body that wraps the blocked users content in Backable with a
 * BlockedUsersBack handler. Inside, it builds the content lambda from the same controller and
 * invokes it right away.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun BlockedUsersRoute(navController: NavHostController):
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = BlockedUsersBack(navController)){BlockedUsersContent(navController).invoke()}
    }
