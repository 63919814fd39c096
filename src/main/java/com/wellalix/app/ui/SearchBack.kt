package com.wellalix.app.ui

import androidx.navigation.NavHostController

/**
 * Back handler for Backable in SearchEntry. It pops the top entry.
 */
internal class SearchBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
