package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

/** Given to Backable on the chat appearance route; ChatAppearancePopBack does the same pop for the screen. */
internal class ChatAppearanceBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}

internal class ChatAppearancePopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}

/** Pushes the accent colour page over chat appearance. */
internal class ChatAppearanceOpenAccentColor(
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke() = push(navController, rootView, "settings/accent")
}

/** Pushes the wallpaper page over chat appearance. */
internal class ChatAppearanceOpenWallpaper(
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke() = push(navController, rootView, "settings/wallpaper")
}
