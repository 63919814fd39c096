/*
 * Back callback passed to the terms document screen; each call pops the controller's back stack.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class LegalTermsPopBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
