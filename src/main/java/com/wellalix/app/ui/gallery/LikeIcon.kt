/*
 * Draws a filled heart in a fixed accent tint when likedByMe is true, and an outlined white heart
 * otherwise; the icon has no content description.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.wellalix.app.data.model.ProfileGalleryPhotoDto

@Composable
private fun LikeIcon(photo: ProfileGalleryPhotoDto) {
    Icon(
        imageVector = if (photo.likedByMe) {
            Icons.Default.Favorite
        } else {
            Icons.Default.FavoriteBorder
        },
        contentDescription = null,
        tint = if (photo.likedByMe) Color(0xFFFB7185) else Color.White,
    )
}
