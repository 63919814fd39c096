package com.wellalix.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.ui.i18n.L10n
import com.wellalix.app.ui.i18n.displayLabel

/**
 * Displays the language label for the settings language picker.
 */
@Composable
private fun LanguageScreenLabel(lang: AppLanguage, l10n: L10n) {
    // The label wording comes from displayLabel and the passed l10n, not from lang alone.
    Text(lang.displayLabel(l10n))
}
