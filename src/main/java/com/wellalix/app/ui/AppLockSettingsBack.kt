/*
 * Adapts a NavHostController into a no-argument callback that pops its back stack and ignores the
 * returned Boolean.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class AppLockSettingsBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
