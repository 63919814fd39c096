/*
 * Shows the gallery heading on one line, adding the title after a separator unless the title is
 * blank.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ProfileGalleryTitleText(title: String) {
    Text(
        text = if (title.isBlank()) "Галерея пользователя" else "Галерея · $title",
        maxLines = 1
    )
}
