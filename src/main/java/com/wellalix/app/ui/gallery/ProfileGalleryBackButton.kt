/*
 * Draws a back-arrow icon button that calls the given onBack callback on tap, with a fixed
 * localized content description for accessibility.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun ProfileGalleryBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.Default.ArrowBack, contentDescription = "Назад") }
    )
}
