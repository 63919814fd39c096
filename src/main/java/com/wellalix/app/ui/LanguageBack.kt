/*
 * Back callback for the Backable in LanguageRoute; it pops the controller's back stack.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class LanguageBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
