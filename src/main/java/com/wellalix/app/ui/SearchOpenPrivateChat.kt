/*
 * Opens a search result as a chat from its id and title.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

/**
 * The chat type is always "private".
 */
internal class SearchOpenPrivateChat(private val navController: NavHostController, private val rootView: View) : (Long, String) -> Unit { override fun invoke(id: Long, title: String) = openChat(navController, rootView, id, title, "private") }
