/*
 * Handles a finished group creation by passing id, title and type unchanged to openChat with this
 * controller and root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class GroupCreateOpenTyped(private val navController: NavHostController, private val rootView: View) : (Long, String, String) -> Unit { override fun invoke(id: Long, title: String, type: String) = openChat(navController, rootView, id, title, type) }
