/*
 * Callback holding a navigation controller and root view; it passes a chat id and name to
 * openGallery.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class OpenGalleryAction(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String) -> Unit {
    override fun invoke(chatId: Long, name: String) =
        openGallery(navController, rootView, chatId, name)
}
