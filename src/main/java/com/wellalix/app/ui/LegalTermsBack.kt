/*
 * Callback handed to Backable in LegalTermsRoute; invoking it pops the controller's back stack.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class LegalTermsBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
