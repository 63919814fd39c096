package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The icons of the app's chrome over full-screen media (the story viewer's like, comment and delete). */
object BrandChromeIcons {
    val heart: ImageVector get() = Icons.Outlined.FavoriteBorder
    val heartFilled: ImageVector get() = Icons.Filled.Favorite
    val Trash: ImageVector get() = Icons.Outlined.Delete
    val Comment: ImageVector get() = Icons.AutoMirrored.Outlined.Comment
}

/** An icon drawn over dark media: white unless tinted, 24 dp unless sized. */
@Composable
fun BrandChromeIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    tint: Color = Color.White,
    size: Dp = 24.dp,
) {
    Icon(imageVector, contentDescription = contentDescription, modifier = Modifier.size(size), tint = tint)
}
