/*
 * The back callback SearchContent gives SearchScreen.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

/**
 * Pops the top back-stack entry.
 */
internal class SearchPopBack(private val navController: NavHostController) : () -> Unit { override fun invoke() { navController.popBackStack() } }
