/*
 * Screen-level back callback for LanguageScreen that pops the controller's back stack when
 * invoked.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class LanguagePopBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
