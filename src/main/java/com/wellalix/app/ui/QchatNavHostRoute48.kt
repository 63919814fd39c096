package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Unlike routes 44 to 47, this one also takes rootView and passes it through to the content.
 */
internal fun QchatNavHostRoute48(
    navController: NavHostController,
    rootView: View
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        Backable(onBack = QchatNavHostRoute48PopBack(navController)){QchatNavHostRoute48Content(navController, rootView).invoke()}
    }
