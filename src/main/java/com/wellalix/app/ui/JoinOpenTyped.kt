/*
 * Open-chat callback that passes id, title and type unchanged to openChat with the stored
 * controller and root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class JoinOpenTyped(private val navController: NavHostController, private val rootView: View) : (Long, String, String) -> Unit { override fun invoke(id: Long, title: String, type: String) = openChat(navController, rootView, id, title, type) }
