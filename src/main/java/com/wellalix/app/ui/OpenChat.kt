/*
 * A callable taking an id and title that forwards both to openChat with the "private" kind.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

class OpenChat(
    private val navController: NavHostController,
    private val rootView: View,
) : (Long, String) -> Unit {
    override fun invoke(id: Long, title: String): Unit = openChat(navController, rootView, id, title, "private")
}
