/*
 * Callback holding a navigation controller and root view; it passes the chat id, title, type and a
 * nullable initial section to openChatInfo.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class OpenChatInfoAction(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String, String, String?) -> Unit {
    override fun invoke(chatId: Long, title: String, type: String, initialSection: String?) =
        openChatInfo(navController, rootView, chatId, title, type, initialSection)
}
