/*
 * Builds a favorite's action menu as a callable object. The constructor captures colors, labels
 * and click callbacks, and invoking it inside a composition passes each action's icon, label,
 * color and callback to FavoriteMenuItem in a fixed order inside a column. The copy, select, pin
 * and delete entries are always present. The edit and open-chat entries appear only when their
 * callbacks are non-null.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FavoriteActionMenuItems(
    private val itemColor: Color,
    private val onCopy: () -> Unit,
    private val onSelect: () -> Unit,
    private val onEdit: (() -> Unit)?,
    private val onOpenChat: (() -> Unit)?,
    private val pinLabel: String,
    private val onPin: () -> Unit,
    private val danger: Color,
    private val onDelete: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FavoriteMenuItem(Icons.Default.ContentCopy, "Копировать", itemColor, onCopy)
            FavoriteMenuItem(Icons.Default.CheckCircle, "Выбрать", itemColor, onSelect)
            // A null onEdit leaves this entry out entirely. Because onEdit is a private val, the
            // null check smart-casts it, so it can be passed as a non-null lambda.
            if (onEdit != null) {
                FavoriteMenuItem(Icons.Default.Edit, "Изменить", itemColor, onEdit)
            }
            if (onOpenChat != null) {
                FavoriteMenuItem(Icons.Default.Bookmark, "Открыть чат", itemColor, onOpenChat)
            }
            // The caller supplies this entry's text, unlike the fixed labels on the other entries.
            FavoriteMenuItem(Icons.Default.PushPin, pinLabel, itemColor, onPin)
            // The divider is drawn in itemColor at 12% opacity and sits just above the delete
            // entry.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                color = itemColor.copy(alpha = 0.12f),
            )
            // Delete is drawn in the danger color instead of itemColor.
            FavoriteMenuItem(Icons.Default.Delete, "Удалить", danger, onDelete)
        }
    }
}
