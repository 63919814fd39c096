/*
 * Back action that pops one destination from the given controller and discards popBackStack's
 * Boolean result.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class JoinContentPopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
