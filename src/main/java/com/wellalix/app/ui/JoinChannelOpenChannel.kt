/*
 * Function object that opens a chat from its id and title.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

/**
 * The chat type passed to openChat is always "channel".
 */
internal class JoinChannelOpenChannel(private val navController: NavHostController, private val rootView: View) : (Long, String) -> Unit { override fun invoke(id: Long, title: String) = openChat(navController, rootView, id, title, "channel") }
