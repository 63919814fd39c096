/*
 * Displays the stored cancel label as plain Text; the given RowScope is not used.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FolderEditorCancelText(
    private val cancelLabel: String
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(cancelLabel)
    }
}
