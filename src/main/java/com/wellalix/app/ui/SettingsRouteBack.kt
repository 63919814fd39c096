/*
 * Pops one back stack entry per call; the Boolean success flag from popBackStack is dropped.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class SettingsRouteBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
