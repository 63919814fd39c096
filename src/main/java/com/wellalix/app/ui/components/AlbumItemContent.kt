/*
 * Draws one square album cell: the image at the given index, cropped onto a dark rounded tile,
 * with a small round close button in its top-right corner. Tapping the image writes the index into
 * the shared edit-index state through EditIndexAction. Tapping the close button removes that index
 * from the shared list through RemoveItemAction, which calls onDismiss once the list is empty. The
 * URI comes from the list the grid read, while removal changes the live shared state.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class AlbumItemContent(
    private val items: List<Uri>,
    private val itemsDelegate: MutableState<List<Uri>>,
    private val onDismiss: () -> Unit,
    private val editIndex: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int
    ) {
        // The grid takes its item count from this same list, so the index lies in 0 until
        // items.size.
        val uri = items.get(p2)
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF2A2A2A))
        ) {
            // Keyed on the index, remember keeps the same action instance across recompositions of
            // this cell, so clickable gets a stable callback.
            val onEdit = remember(p2) { EditIndexAction(p2, editIndex) }
            AsyncImage(
                model = uri,
                contentDescription = "Редактировать",
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onEdit),
                contentScale = ContentScale.Crop
            )
            // Removal goes by index, not by URI: with the list [a, b, c], tapping the button on
            // index 1 leaves [a, c].
            val onRemove = remember(itemsDelegate, p2, onDismiss) {
                RemoveItemAction(onDismiss, itemsDelegate, p2)
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.72f))
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Close,
                    "Убрать из альбома",
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
    }
}
