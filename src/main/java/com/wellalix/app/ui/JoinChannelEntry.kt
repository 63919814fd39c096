/*
 * Acts as the navigation destination for joining a channel by token. It reads the "token" route
 * argument and shows JoinChannelContent inside Backable.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class JoinChannelEntry(private val navController: NavHostController, private val rootView: View) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit { @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // A missing arguments bundle or a missing "token" key both give an empty string, so
            // the screen still opens and its query simply carries no token.
            val token = entry.arguments?.getString("token") ?: ""
            // Backable and the screen's onBack each get a separate JoinChannelPopBack on the same
            // controller.
            Backable(
                onBack = JoinChannelPopBack(navController)
            ) { JoinChannelContent(token, navController, rootView)() }
        } }
