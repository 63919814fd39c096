/*
 * Shows the account-deletion route as a composable lambda over the animation scope and back-stack
 * entry, wrapping DeleteAccountScreen in Backable with the shared view model.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.settings.DeleteAccountScreen

class DeleteAccountDestination(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = { navController.popBackStack() }) {
            // The first callback pops one entry. The second opens auth with popUpTo(0) inclusive,
            // so earlier entries are popped rather than left below auth.
            DeleteAccountScreen(authVm, { navController.popBackStack() }, { navController.navigate("auth") { popUpTo(0) { inclusive = true } } })
        }
    }
}
