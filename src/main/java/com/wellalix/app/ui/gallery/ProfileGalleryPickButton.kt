/*
 * Adds a photo-add icon button to a row only when the loaded gallery allows management, and
 * tapping it starts the image picker through ProfileGalleryPickAction.
 */
package com.wellalix.app.ui.gallery

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ProfileGalleryDto

@Composable
fun RowScope.ProfileGalleryPickButton(
    gallery: MutableState<ProfileGalleryDto?>,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    busy: MutableState<Boolean>,
) {
    val g = gallery.value
    // Nothing is drawn while the gallery is null, so the button appears after loading and only
    // when canManage is true.
    if (g != null && g.canManage) {
        IconButton(
            onClick = ProfileGalleryPickAction(pickImage),
            enabled = !busy.value,
            content = {
                Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Добавить фото")
            }
        )
    }
}
