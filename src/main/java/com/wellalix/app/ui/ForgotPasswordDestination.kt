/*
 * Shows the forgot-password route as a composable lambda, wrapping ForgotPasswordScreen in
 * Backable so that both back and the screen's own back action pop the stack.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.auth.ForgotPasswordScreen

class ForgotPasswordDestination(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
    private val rootView: View,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = { navController.popBackStack() }) {
            // The first callback moves forward to reset through push, which also gets rootView.
            // The second returns to the previous entry.
            ForgotPasswordScreen(authVm, { push(navController, rootView, "reset") }, { navController.popBackStack() })
        }
    }
}
