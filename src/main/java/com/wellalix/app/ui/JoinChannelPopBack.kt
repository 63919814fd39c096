/*
 * Back action for the join-channel screen that pops one destination from the controller.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class JoinChannelPopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
