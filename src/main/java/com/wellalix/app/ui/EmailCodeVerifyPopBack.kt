/*
 * Pops the current entry from navController and ignores the false result returned when nothing was
 * popped.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class EmailCodeVerifyPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
