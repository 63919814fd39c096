package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

/** System back from an open chat (given to its Backable): pops the chat. */
internal class ChatEntryBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}

/** The chat header's back arrow: pops the chat. */
internal class ChatBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}

/** Leaves a chat that was deleted or that the user was removed from. */
internal class ChatNavigateUp(private val navController: NavHostController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}

/** The chat header's title tap: opens the info screen of this chat. */
internal class ChatInfoAction(
    private val chatId: Long,
    private val title: String,
    private val chatType: String,
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke() = openChatInfo(navController, rootView, chatId, title, chatType, ChatNavArgs.chatAvatar(chatId))
}

/** Runs after a text went out; the chat stays open, so there is nothing to navigate. */
internal class ChatSendAction(
    private val navController: NavHostController,
    private val rootView: View,
) : () -> Unit {
    override fun invoke() = Unit
}

/** Opens another chat from inside a chat (a mention, an invite, a promo), in place of this one. */
internal class ChatItemAction(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String, String) -> Unit {
    override fun invoke(chatId: Long, title: String, type: String) =
        openChat(navController, rootView, chatId, title, type)
}
