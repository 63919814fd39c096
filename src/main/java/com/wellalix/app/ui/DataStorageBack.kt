/*
 * Pops the back stack and is used as the Backable handler for the data storage route.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class DataStorageBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
