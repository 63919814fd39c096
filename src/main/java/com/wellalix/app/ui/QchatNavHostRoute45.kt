package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The back stack entry is unused; Backable and the screen each receive separate pop-back
 * instances.
 */
internal fun QchatNavHostRoute45(navController: NavHostController):
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = QchatNavHostRoute45PopBack(navController)){QchatNavHostRoute45Content(navController).invoke()}
    }
