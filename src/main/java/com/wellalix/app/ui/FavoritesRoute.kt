/*
 * Shows the favorites screen inside Backable; back and chat-open actions both go through the
 * injected navigation controller.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.favorites.FavoritesScreen

class FavoritesRoute(
    private val navController: NavHostController,
    private val rootView: View,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry): Unit = Backable({ navController.popBackStack() }) {
        // The Backable handler and the screen's back action pop the same stack; picking an item
        // forwards its id and title as a "private" chat.
        FavoritesScreen({ navController.popBackStack() }, { id, title ->
            openChat(navController, rootView, id, title, "private")
        })
    }
}
