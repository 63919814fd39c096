/*
 * Destination body for chat appearance that hands Backable a ChatAppearanceBack and a
 * ChatAppearanceContent and builds both again on each composition.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ChatAppearanceRoute(
    private val navController: NavHostController,
    private val rootView: View
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Neither scope nor entry is read, and rootView is passed only to the content, never to
        // the back callback.
        Backable(ChatAppearanceBack(navController), ChatAppearanceContent(navController, rootView))
    }
}
