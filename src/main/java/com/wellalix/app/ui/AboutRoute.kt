package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Unlike the blocked users, notification, theme and data routes, this one also takes rootView and
 * passes it through to the content.
 */
internal fun AboutRoute(
    navController: NavHostController,
    rootView: View
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = AboutBack(navController)){AboutContent(navController, rootView).invoke()}
    }
