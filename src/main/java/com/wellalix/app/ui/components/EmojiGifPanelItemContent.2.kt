package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.media.StickerPackDiskCache
import com.wellalix.app.ui.theme.brandAccent

@Composable
private fun LazyItemScope.EmojiGifPanelItemContent(
    items: List<StickerPackDto>,
    index: Int,
    stickerPackIndex: MutableIntState,
    downloadingPackIds: State<Set<String>>,
    downloadedPackIds: State<Set<String>>,
    packDisk: StickerPackDiskCache,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    val pack = items[index]
    // The "recent" pack always counts as ready; otherwise the in-memory set is checked before the
    // disk cache.
    val isReady = pack.id == "recent" || downloadedPackIds.value.contains(pack.id) || packDisk.isDownloaded(pack.id)
    // Keeps the keyboard down before switching the selected pack.
    TextButton(onClick = {
        keepSheetKeyboardDown(focusManager, keyboardController)
        stickerPackIndex.intValue = index
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = pack.title,
                color = if (index == stickerPackIndex.intValue) brandAccent else MaterialTheme.colorScheme.secondary,
                fontWeight = if (index == stickerPackIndex.intValue) FontWeight.Bold else FontWeight.Normal
            )
            // Downloading wins over not-ready, so a pack being fetched shows the spinner instead
            // of the download icon; a ready pack shows neither.
            when {
                pack.id in downloadingPackIds.value -> {
                    Spacer(Modifier.width(4.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 1.5.dp,
                        color = brandAccent
                    )
                }
                !isReady -> {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = "Скачать",
                        modifier = Modifier.size(14.dp),
                        tint = brandAccent
                    )
                }
            }
        }
    }
}
