/*
 * Back callback that pops the top back stack entry and ignores popBackStack's Boolean result.
 */
package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class ChatWallpaperBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
