/*
 * Shows the draft's attachments as a horizontal row of 64 dp rounded thumbnails, each with a small
 * close button in its corner. The close button only reports the tapped Uri through onRemove.
 * Taking it out of the list is left to the caller, and this row redraws from the new list.
 */
package com.wellalix.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The chat's draft attachments (a share's files, [com.wellalix.app.media.DraftAttachStore]) over the
 * composer, each with a button that takes it out of the draft; the send button sends them.
 */
@Composable
internal fun DraftAttachBar(uris: List<Uri>, onRemove: (Uri) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Items are keyed by the Uri's string, so removing one keeps the other thumbnails bound to
        // their images. Keys must be unique, so the same Uri must not be listed twice.
        items(uris, key = { it.toString() }) { uri ->
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A2A2A))) {
                // Crop fills the square whatever the picture's shape, and the dark box shows
                // behind while the image loads.
                AsyncImage(uri, "Вложение черновика", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The button is drawn after the image, so it sits on top, at the top-end corner.
                IconButton(
                    onClick = { onRemove(uri) },
                    modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(22.dp)
                        .background(Color.Black.copy(alpha = 0.6f), CircleShape),
                ) { Icon(Icons.Default.Close, "Убрать вложение", Modifier.size(14.dp), tint = Color.White) }
            }
        }
    }
}
