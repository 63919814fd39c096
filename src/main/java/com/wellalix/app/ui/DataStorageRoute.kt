/*
 * Produces the data storage destination body. Backable gets a DataStorageBack handler, and its
 * content builds the DataStorageContent lambda and calls it at once, so both back handlers pop the
 * same controller.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun DataStorageRoute(navController: NavHostController):
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = DataStorageBack(navController)){DataStorageContent(navController).invoke()}
    }
