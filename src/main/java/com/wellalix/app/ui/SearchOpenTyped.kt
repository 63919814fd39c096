/*
 * Opens a search result as a chat of the type the caller gives.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

/**
 * Passes id, title and type to openChat unchanged.
 */
internal class SearchOpenTyped(private val navController: NavHostController, private val rootView: View) : (Long, String, String) -> Unit { override fun invoke(id: Long, title: String, type: String) = openChat(navController, rootView, id, title, type) }
