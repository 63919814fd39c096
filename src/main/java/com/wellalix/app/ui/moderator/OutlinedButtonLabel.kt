/*
 * Composable button content that draws the stored label string as one Text.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OutlinedButtonLabel(
    private val label: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) { Text(label) }
}
