/*
 * Pops the top destination off the controller's back stack and drops the Boolean result of
 * popBackStack.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class AboutBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
