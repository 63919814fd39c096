/*
 * Builds the reset-password destination content, showing ResetPasswordScreen with the shared
 * AuthViewModel inside Backable; both back paths pop one entry.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.auth.ResetPasswordScreen

/**
 * On done it navigates to "auth" and pops the existing auth entry with everything above it, so
 * back never returns here.
 */
internal fun resetPasswordRoute(
    navController: NavHostController,
    authVm: AuthViewModel,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    Backable(
        onBack = { navController.popBackStack() },
        content = {
            ResetPasswordScreen(
                viewModel = authVm,
                onDone = { navController.navigate("auth") { popUpTo("auth") { inclusive = true } } },
                onBack = { navController.popBackStack() },
            )
        },
    )
}
