/*
 * Navigates to "auth" after popUpTo(0) with inclusive clears every earlier back stack entry.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class NavigateToAuth(private val navController: NavHostController) : () -> Unit {
    override fun invoke(): Unit = navController.navigate("auth") {
        popUpTo(0) { inclusive = true
        }
    }
}
