package com.wellalix.app.ui

import androidx.navigation.NavHostController

/** Переход на экран входа с очисткой всего back stack. */
internal class NavigateToAuthFromRootAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // inclusive also removes the popUpTo target itself, not only entries above.
        navController.navigate("auth") { popUpTo(0) { inclusive = true } }
    }
}
