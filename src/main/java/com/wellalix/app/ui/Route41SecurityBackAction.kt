package com.wellalix.app.ui

import androidx.navigation.NavHostController

/**
 * Screen-level back handler; same effect as Route41BackAction on one controller.
 */
class Route41SecurityBackAction(private val navController: NavHostController) :
    Function0<kotlin.Unit> {
    override fun invoke() { navController.popBackStack() }
}
