/*
 * Composable content for the wallpaper route that renders ChatWallpaperScreen with a
 * ChatWallpaperPopBack built from the same navController.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.ChatWallpaperScreen

internal class ChatWallpaperContent(private val navController: NavHostController) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatWallpaperScreen(ChatWallpaperPopBack(navController))
    }
}
