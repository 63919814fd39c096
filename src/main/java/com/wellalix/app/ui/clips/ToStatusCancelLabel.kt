/*
 * Renders the plain text "Отмена" ("Cancel").
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ToStatusCancelLabel {
    // Captures: <none>
    @Composable
    operator fun invoke(it: RowScope) {
        Text("Отмена")
    }
}
