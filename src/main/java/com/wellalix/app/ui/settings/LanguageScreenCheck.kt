/*
 * Shows a brand-accent check icon only while the observed current language equals this entry;
 * reading the State here makes Compose redraw it when the selection changes.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.ui.theme.brandAccent

/**
 * Displays a checkmark icon when the language is currently selected.
 */
@Composable
private fun LanguageScreenCheck(lang: AppLanguage, current: State<AppLanguage>) {
    // When the languages differ, nothing is emitted, so the icon takes up no space.
    if (current.value == lang) {
        // With a null contentDescription, screen readers announce nothing for the icon.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = brandAccent,
        )
    }
}
