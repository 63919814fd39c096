/*
 * Composable row content that shows the fixed label as one Text and ignores its RowScope
 * parameter.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SanctionButtonLabel(private val label: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(RowScope: RowScope) {
        Text(label)
    }
}
