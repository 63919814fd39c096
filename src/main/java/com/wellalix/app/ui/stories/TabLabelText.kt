/*
 * Composable that renders a tab's fixed label string as plain Material text.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TabLabelText(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
