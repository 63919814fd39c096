package com.wellalix.app.ui

import androidx.navigation.NavHostController

/**
 * Back handler for Backable in PrivateSearchEntry. It pops the top entry.
 */
internal class PrivateSearchPopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
