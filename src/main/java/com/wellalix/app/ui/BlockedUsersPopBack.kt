/*
 * Passed as onBack to BlockedUsersScreen; each call pops the controller's back stack.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class BlockedUsersPopBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
