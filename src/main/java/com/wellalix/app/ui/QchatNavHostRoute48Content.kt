package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.AboutScreen

/**
 * The privacy and terms callbacks capture both navController and rootView, because push receives
 * the view as thisView.
 */
internal fun QchatNavHostRoute48Content(navController: NavHostController, rootView: View):
    @Composable
    () -> Unit =
    {
        AboutScreen(onBack = QchatNavHostRoute48ContentPopBack(navController), onPrivacy = QchatNavHostRoute48ContentPrivacy(navController, rootView), onTerms = QchatNavHostRoute48ContentTerms(navController, rootView))
    }
