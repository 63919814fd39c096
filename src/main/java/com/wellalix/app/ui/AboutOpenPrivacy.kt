/*
 * Each time it is invoked, passes the controller, the root view and the fixed route string
 * settings/legal/privacy to push.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class AboutOpenPrivacy(private val navController: NavHostController, private val rootView: View) :
    () -> Unit {
    override fun invoke() {
        push(navController, rootView, "settings/legal/privacy")
    }
}
