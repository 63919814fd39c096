/*
 * Builds the About screen's composable body and hands it three callbacks built from the same
 * controller on each run: one pops back, and two pass a legal route and the root view to push.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.AboutScreen

internal fun AboutContent(navController: NavHostController, rootView: View):
    @Composable
    () -> Unit =
    {
        AboutScreen(onBack = AboutPopBack(navController), onPrivacy = AboutOpenPrivacy(navController, rootView), onTerms = AboutOpenTerms(navController, rootView))
    }
