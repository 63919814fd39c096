/*
 * Pops the back stack and serves as the About screen's own onBack, apart from the Backable
 * handler.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class AboutPopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
