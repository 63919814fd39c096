/*
 * Shows the given string as plain text, with no formatting.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ProfileGalleryLabelText(vis: String) {
    Text(text = vis)
}
