/*
 * Shows the privacy policy as a composable lambda: LegalDocumentScreen with LegalDoc.Privacy
 * inside Backable, where both back paths pop one entry.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.LegalDoc
import com.wellalix.app.ui.settings.LegalDocumentScreen

/**
 * Needs only the controller, because the document screen takes no view model and has no forward
 * navigation.
 */
class PrivacyPolicyDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = { navController.popBackStack() }) {
            LegalDocumentScreen(LegalDoc.Privacy, { navController.popBackStack() })
        }
    }
}
