/*
 * Back action that pops one destination without checking whether anything was popped.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class JoinPopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
