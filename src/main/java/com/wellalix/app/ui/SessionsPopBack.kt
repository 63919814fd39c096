package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class SessionsPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Same pop as SessionsBack; the Boolean result is likewise ignored.
        navController.popBackStack()
    }
}
