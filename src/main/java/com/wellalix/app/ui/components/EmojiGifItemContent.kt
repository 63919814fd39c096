/*
 * Adds the text emoji section to a lazy grid. Invoking it with a LazyGridScope adds one square
 * cell for each string in items, with the emoji centred at 26sp. Tapping a cell hands that same
 * string to onEmojiSelect.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** Fills the grid with plain text emoji, one square cell each. */
internal class EmojiGifItemContent(
    private val items: List<String>,
    private val onEmojiSelect: (String) -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        scope.items(items) { emoji ->
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { 
                        // The callback receives the exact string the cell displays.
                        onEmojiSelect(emoji) 
                    }
                    ,
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = emoji,
                    fontSize = 26.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
