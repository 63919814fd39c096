/*
 * Callback holding a navigation controller and root view; it passes the chat id, title and type to
 * openChat.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class OpenChatAction(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String, String) -> Unit {
    override fun invoke(chatId: Long, title: String, type: String) =
        openChat(navController, rootView, chatId, title, type)
}
