/*
 * Back callback passed to AppLockSettingsScreen; each call pops the controller's back stack once.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class AppLockSettingsPopBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
