/*
 * Turns chat navigation arguments into a ChatScreen and wires each of its callbacks to an action
 * object built from the nav controller and root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.chat.ChatScreen

@Composable
internal fun ChatDestination(
  chatId: Long,
  title: String,
  chatType: String,
  navController: NavHostController,
  rootView: View,
) {
  // A chat counts as a group only when its type is "group" or "channel"; "private" and any other
  // type do not.
  ChatScreen(
    chatId = chatId,
    title = title,
    isGroup = chatType == "group" || chatType == "channel",
    chatType = chatType,
    onBack = ChatBackAction(navController),
    onOpenInfo = ChatInfoAction(chatId, title, chatType, navController, rootView),
    onSend = ChatSendAction(navController, rootView),
    onOpenChat = ChatItemAction(navController, rootView),
    onNavigateUp = ChatNavigateUp(navController),
  )
}
