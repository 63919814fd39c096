/*
 * Renders a full-width footer for the clip grid that asks for the next page and shows a loading
 * state. It works from three captured values: the list, the loadingMore flag and the onLoadMore
 * callback. The effect calls onLoadMore only when loadingMore is false.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.ui.theme.brandAccent

internal class ClipGridFooter(
    private val items: List<ClipItemDto>,
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Keying on items.size and loadingMore restarts the effect when a page is appended, for
        // example when the list grows from 20 to 40 items, or when the flag changes. A
        // recomposition with the same size and flag does not call onLoadMore again.
        LaunchedEffect(items.size, loadingMore) {
            if (!loadingMore) onLoadMore()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The text shows while loadingMore is true, and the 22 dp indicator shows otherwise.
            if (loadingMore) {
                Text(
                    "Подгружаем новые…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = brandAccent,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
