/*
 * No-argument callback that pushes the route "settings/app_lock" using the stored navigation
 * controller and root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class PushAppLockSettingsAction(
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke() = push(navController, rootView, "settings/app_lock")
}
