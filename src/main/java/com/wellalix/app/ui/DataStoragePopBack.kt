/*
 * Pops the back stack and is given to DataStorageScreen as its onBack callback.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class DataStoragePopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
