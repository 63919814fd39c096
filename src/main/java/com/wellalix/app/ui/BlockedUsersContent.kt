/*
 * Composable entry that renders BlockedUsersScreen with a BlockedUsersPopBack bound to the same
 * navController, so the screen's back action pops one destination.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.BlockedUsersScreen

class BlockedUsersContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        BlockedUsersScreen(onBack = BlockedUsersPopBack(navController))
    }
}
