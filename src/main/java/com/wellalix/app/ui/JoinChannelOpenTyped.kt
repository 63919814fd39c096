package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

/**
 * Passes the caller's type through unchanged, unlike JoinChannelOpenChannel, which fixes it.
 */
internal class JoinChannelOpenTyped(private val navController: NavHostController, private val rootView: View) : (Long, String, String) -> Unit { override fun invoke(id: Long, title: String, type: String) = openChat(navController, rootView, id, title, type) }
