/*
 * Draws one cell of a lazy GIF grid by loading the item's preview URL with Coil and passing that
 * item to onGifSelect when the cell is tapped.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.wellalix.app.data.gif.GifItem

@Composable
internal fun GifGridItemContent(
    scope: LazyGridItemScope,
    index: Int,
    items: List<GifItem>,
    onGifSelect: (GifItem) -> Unit,
) {
    // The item is read by position, so index must lie in 0 until items.size or this throws.
    val gif = items[index]
    // An aspect ratio of 1.2 makes a 120 dp wide cell 100 dp tall. Crop fills the cell, and the
    // translucent black shows behind the image until it loads.
    AsyncImage(
        model = gif.previewUrl,
        contentDescription = "GIF",
        modifier = Modifier
            .aspectRatio(1.2f)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.25f))
            .clickable { onGifSelect(gif) },
        contentScale = ContentScale.Crop,
    )
}
