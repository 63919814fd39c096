/*
 * Draws one sticker pack tab in two forms: a class whose invoke renders a 36dp square icon tab for
 * a branded pack, and a LazyItemScope extension that renders a text button tab. Both read the pack
 * at the given index and treat it as downloaded when its id is in the downloaded-id state or the
 * disk cache reports it. Both show a spinner while the id is in the downloading set, or a download
 * icon when the pack is not ready. Clicking writes the selection into MutableIntState holders
 * owned by the caller, so sibling tabs that read the same holders recompose with the new
 * highlight.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.media.StickerPackDiskCache
import com.wellalix.app.ui.theme.brandAccent

/** Renders one sticker pack tab in the branded pack row. */
class EmojiGifPanelItemContent(
    private val items: List<StickerPackDto>,
    private val packDisk: StickerPackDiskCache,
    private val categoryIndexDelegate: MutableIntState,
    private val brandedPackIndexDelegate: MutableIntState,
    private val downloadedPackIdsDelegate: State<Set<String>>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val userPickedCategoryDelegate: MutableState<Boolean>,
    private val brandedCatIndexDelegate: MutableIntState,
    private val downloadingPackIdsDelegate: State<Set<String>>,
) {
    /**
     * Renders the tab for items[i], so i must be a valid index or the lookup throws. Reading the
     * state holders during composition makes the tab recompose when they change.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val pack = items[i]
        // A branded pack is selected while no regular category is active
        val isSelected = categoryIndexDelegate.intValue == -1 && brandedPackIndexDelegate.intValue == i
        // Either source is enough: the pack counts as downloaded if its id is in the state set or
        // if the disk cache reports it.
        val isDownloaded = pack.id in downloadedPackIdsDelegate.value || packDisk.isDownloaded(pack.id)
        // Falls back to the first sticker when the pack has no icon URL; when both are absent,
        // preview is null and is passed on unchanged.
        val preview = pack.iconUrl ?: pack.stickers.firstOrNull()
        // The click writes -1 to the category index, which is exactly what isSelected tests for.
        // It also resets the branded category to 0, so a sub-index from another pack does not
        // carry over. For example, tapping tab 2 sets the category to -1 and the branded index to
        // 2, so only tab 2 gets the tinted background.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) brandAccent.copy(alpha = 0.2f) else Color.Transparent)
                .clickable(onClick = {
                    categoryIndexDelegate.intValue = -1
                    brandedPackIndexDelegate.intValue = i
                    brandedCatIndexDelegate.intValue = 0
                    userPickedCategoryDelegate.value = true
                    focusManager.clearFocus(/* force = */ true)
                    keyboardController?.hide()
                })
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The pack id is passed only when the pack is downloaded, and null otherwise.
            CachedPackImage(
                preview,
                pack.title,
                Modifier.fillMaxSize(),
                ContentScale.Fit,
                if (isDownloaded) pack.id else null,
            )
            // The downloading check comes first, so a pack that is both downloading and downloaded
            // shows the spinner. The badge appears only when the pack is neither.
            if (pack.id in downloadingPackIdsDelegate.value) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.BottomEnd).size(14.dp),
                    color = brandAccent,
                    strokeWidth = 1.5.dp,
                )
            } else if (!isDownloaded) {
                // Small badge marking a pack that still has to be downloaded
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(2.dp, 2.dp)
                        .size(14.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(brandAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Download,
                        contentDescription = "\u0421\u043a\u0430\u0447\u0430\u0442\u044c",
                        modifier = Modifier.size(10.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Text-button tab for items[index]; index must be within items.
 */
@Composable
internal fun LazyItemScope.EmojiGifPanelItemContent(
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
    // The "recent" id always counts as ready, so it never shows the download icon whatever the
    // cache holds.
    val isReady = pack.id == "recent" || downloadedPackIds.value.contains(pack.id) || packDisk.isDownloaded(pack.id)
    // Clicking stores this index in stickerPackIndex, and the Text below compares against that
    // value to pick accent colour and bold weight.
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
            // There is no else branch, so a ready pack that is not downloading gets no trailing
            // element. Downloading takes precedence over not-ready.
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
