/*
 * Reuses SearchScreen as a join-channel page with a fixed title and a starting query built from a
 * join token. Chosen results open through JoinChannelOpenChannel or JoinChannelOpenTyped.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.search.SearchScreen

internal class JoinChannelContent(private val token: String, private val navController: NavHostController, private val rootView: View) : @Composable () -> Unit { @Composable override fun invoke() { SearchScreen(
                    onOpenChat = JoinChannelOpenChannel(navController, rootView),
                    onOpenChatTyped = JoinChannelOpenTyped(navController, rootView),
                    onBack = JoinChannelPopBack(navController),
                    title = "Присоединиться к каналу",
                    initialQuery = "https://join.example/j/$token",
                ) } }
