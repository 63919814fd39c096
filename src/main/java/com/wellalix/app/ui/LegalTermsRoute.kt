/*
 * Composable body of the terms destination: it wraps a freshly built LegalTermsContent in Backable
 * with a LegalTermsBack. The Backable callback and the screen's callback both pop the same
 * controller.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class LegalTermsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = LegalTermsBack(navController)) { LegalTermsContent(navController)() }
    }
}
