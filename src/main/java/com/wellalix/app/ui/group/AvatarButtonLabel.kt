/*
 * Draws the label inside the group avatar button: a camera icon, an 8dp gap, then text chosen by
 * whether the group already has an avatar URL.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AvatarButtonLabel(
    headerAvatarUrl: String?,
) {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.CameraAlt,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier.width(8.dp),
    )
    // A null, empty or whitespace-only URL counts as no photo and shows the set-photo text; any
    // other value shows the change-photo text.
    androidx.compose.material3.Text(
        text = if (headerAvatarUrl.isNullOrBlank()) {
            "Установить фото"
        } else {
            "Сменить фото"
        },
    )
}
