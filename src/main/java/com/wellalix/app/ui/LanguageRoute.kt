/*
 * Composable body of the language destination: it calls Backable with a LanguageBack and, as
 * content, builds a LanguageContent and invokes it in place. The screen's own PopBack and this
 * LanguageBack both pop the same controller.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class LanguageRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Backable(onBack = LanguageBack(navController)) { LanguageContent(navController)() }
    }
}
