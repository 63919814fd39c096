package com.wellalix.app.ui

import androidx.navigation.NavHostController

/**
 * Screen-level back handler; same effect as TwoFactorSettingsBack on one controller.
 */
class TwoFactorSettingsPopBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
