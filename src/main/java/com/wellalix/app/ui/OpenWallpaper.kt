/*
 * A no-argument callable that hands the "settings/wallpaper" route, controller and root view to
 * push.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

class OpenWallpaper(
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke(): Unit = push(navController, rootView, "settings/wallpaper")
}
