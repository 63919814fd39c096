/*
 * Back action for the group-creation screen that pops one destination and drops popBackStack's
 * Boolean result.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class GroupCreatePopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
