/*
 * Reads a chat back-stack entry's arguments, looks up the chat title and shows ChatDestination
 * inside a Backable whose back handler is ChatEntryBack.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.ChatEntry(
  entry: NavBackStackEntry,
  navController: NavHostController,
  rootView: View,
) {
  // When arguments are missing, the chat id falls back to 0 and the type to "private".
  val chatId = entry.arguments?.getLong("chatId") ?: 0L
  val chatType = entry.arguments?.getString("type") ?: "private"
  val title = ChatNavArgs.chatTitle(chatId)
  // Keying on chatId drops the composed state when the id changes, so one chat's state is not
  // reused for another.
  key(chatId) {
    Backable(onBack = ChatEntryBack(navController)) {
      ChatDestination(
        chatId = chatId,
        title = title,
        chatType = chatType,
        navController = navController,
        rootView = rootView,
      )
    }
  }
}
