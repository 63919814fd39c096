/*
 * Wraps popBackStack on the given controller as a () -> Unit callback, dropping the Boolean
 * result.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

class BlockedUsersBack(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
