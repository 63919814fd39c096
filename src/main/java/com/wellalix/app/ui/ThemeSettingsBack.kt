/*
 * Pops the back stack and is used as the Backable handler for the theme settings route.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class ThemeSettingsBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
