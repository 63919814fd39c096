/*
 * Draws the submit label as bold text; as a RowScope extension, Content can only be called from
 * Row-scoped content.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class QpaySubmitLabel(private val submitLabel: String) {
    @Composable
    fun RowScope.Content() { Text(submitLabel, fontWeight = FontWeight.Bold) }
}
