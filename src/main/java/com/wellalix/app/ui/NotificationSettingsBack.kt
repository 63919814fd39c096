/*
 * Pops the navigation back stack, and the notification settings route passes it to Backable as
 * onBack.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class NotificationSettingsBack(private val navController: NavHostController) : () ->
        Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
