package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The entry argument is unused; two independent callbacks can each trigger a pop.
 */
internal fun QchatNavHostRoute47(navController: NavHostController):
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = QchatNavHostRoute47PopBack(navController)){QchatNavHostRoute47Content(navController).invoke()}
    }
