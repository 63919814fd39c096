/*
 * Renders LanguageScreen and passes it a new LanguagePopBack over the same controller as its
 * onBack callback.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.LanguageScreen

class LanguageContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        LanguageScreen(onBack = LanguagePopBack(navController))
    }
}
