/*
 * Shows the semibold, accent-coloured Russian label meaning Done.
 */
package com.wellalix.app.ui.stories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun RowScope.DoneButtonText() {
    Text(
        "Готово",
        color = brandAccent,
        fontWeight = FontWeight.SemiBold
    )
}
