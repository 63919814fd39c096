/*
 * Pops the back stack and is given to ThemeSettingsScreen as its onBack callback.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class ThemeSettingsPopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
