/*
 * No-argument callback that pushes the route "settings/theme" using the stored navigation
 * controller and root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class PushThemeSettingsAction(
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke() = push(navController, rootView, "settings/theme")
}
