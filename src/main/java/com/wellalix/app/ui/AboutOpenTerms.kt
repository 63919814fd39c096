/*
 * Works like the privacy callback, but passes settings/legal/terms to push along with the
 * controller and the root view.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

internal class AboutOpenTerms(private val navController: NavHostController, private val rootView: View) :
    () -> Unit {
    override fun invoke() {
        push(navController, rootView, "settings/legal/terms")
    }
}
