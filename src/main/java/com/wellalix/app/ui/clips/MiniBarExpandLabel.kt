/*
 * Renders the bold, brand-accent text "Развернуть плеер" ("Expand player").
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.wellalix.app.ui.theme.brandAccent

internal object MiniBarExpandLabel {

    // Content of a TextButton
    @Composable
    fun RowScope.invoke() {
        Text("Развернуть плеер", color = brandAccent, fontWeight = FontWeight.Bold)
    }
}
