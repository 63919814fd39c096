package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class Route32PopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Same pop as Route32Back; the Boolean result is likewise ignored.
        navController.popBackStack()
    }
}
