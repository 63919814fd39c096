/*
 * Pops the back stack when the notification settings screen calls its onBack, and drops the
 * Boolean result.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class NotificationSettingsPopBack(private val navController: NavHostController) : () ->
        Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
