/*
 * Callback given to Backable in TwoFactorSettingsRoute; it pops the controller's back stack and
 * ignores the result.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class TwoFactorSettingsBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
