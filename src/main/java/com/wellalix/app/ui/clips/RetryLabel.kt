/*
 * Supplies row content showing the retry text in the brand accent at semibold weight; the RowScope
 * argument is never read.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.wellalix.app.ui.theme.brandAccent

internal object RetryLabel {
    // Captures: <none>
    @Composable
    operator fun invoke(it: RowScope) {
        Text("Повторить", color = brandAccent, fontWeight = FontWeight.SemiBold)
    }
}
