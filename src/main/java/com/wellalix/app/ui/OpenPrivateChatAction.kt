/*
 * Callback that opens a chat by id and title through openChat, always giving the type as
 * "private".
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class OpenPrivateChatAction(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String) -> Unit {
    override fun invoke(chatId: Long, title: String) =
        openChat(navController, rootView, chatId, title, "private")
}
