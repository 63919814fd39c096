/*
 * Unstyled editor label for a row slot, composed by invoking the object; the RowScope argument
 * goes unread.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ToStatusEditorLabel {
    // Captures: <none>
    @Composable
    operator fun invoke(it: RowScope) {
        Text("Редактор")
    }
}
