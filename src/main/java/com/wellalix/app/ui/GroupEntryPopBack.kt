/*
 * Back action given to GroupCreateEntry's Backable wrapper that pops one destination from the
 * controller.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class GroupEntryPopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
