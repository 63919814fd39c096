/*
 * Composable function object that draws SearchScreen and builds its callbacks from the shared nav
 * controller and root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.search.SearchScreen

/**
 * Tapping a plain result opens it as a private chat, a typed result keeps its own type, and back
 * pops the stack.
 */
internal class SearchContent(private val navController: NavHostController, private val rootView: View) : @Composable () -> Unit { @Composable override fun invoke() { SearchScreen(
                    onOpenChat = SearchOpenPrivateChat(navController, rootView),
                    onOpenChatTyped = SearchOpenTyped(navController, rootView),
                    onBack = SearchPopBack(navController),
                ) } }
