/*
 * A callable taking an id and name that forwards both, with controller and root view, to
 * openGallery.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

class OpenGallery(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String) -> Unit {
    override fun invoke(id: Long, name: String): Unit = openGallery(navController, rootView, id, name)
}
