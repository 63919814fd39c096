/*
 * Composable that shows LegalDocumentScreen fixed to LegalDoc.Terms. It gives that screen a
 * LegalTermsPopBack on the same navController as its back action, so leaving pops one destination.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.settings.LegalDoc
import com.wellalix.app.ui.settings.LegalDocumentScreen

// ═════════════════ LEGAL ═════════════════
class LegalTermsContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke() {
        LegalDocumentScreen(doc = LegalDoc.Terms, onBack = LegalTermsPopBack(navController))
    }
}
