/*
 * Renders ChatAppearanceScreen with ChatAppearancePopBack built from navController, plus
 * ChatAppearanceOpenAccentColor and ChatAppearanceOpenWallpaper, which also take rootView.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.ChatAppearanceScreen

internal class ChatAppearanceContent(
    private val navController: NavHostController,
    private val rootView: View
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arguments are positional, so their order must match ChatAppearanceScreen's
        // parameters; swapping the two open callbacks would wire each row to the wrong target.
        ChatAppearanceScreen(
            ChatAppearancePopBack(navController),
            ChatAppearanceOpenAccentColor(navController, rootView),
            ChatAppearanceOpenWallpaper(navController, rootView)
        )
    }
}
