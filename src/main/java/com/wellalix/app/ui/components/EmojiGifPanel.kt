package com.wellalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.media.StickerPackDiskCache
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

/**
 * The composer's emoji, sticker and GIF panel. Emoji: the categories and the branded (Qubi) packs
 * in one row over the chosen one's grid; stickers: the packs' tabs over the chosen pack; GIF:
 * trending, or a search as the query settles. Dragging the handle down far enough closes it.
 * With [includeStickersForStory] a sticker goes to [onBrandedEmojiSelect] (the story editor).
 */
@Composable
fun EmojiGifPanel(
    categories: List<EmojiCategory>,
    stickerPacks: List<StickerPackDto>,
    onEmojiSelect: (String) -> Unit,
    onStickerSelect: (String) -> Unit,
    onGifSelect: (GifItem) -> Unit,
    onDismiss: () -> Unit,
    brandedPacks: List<StickerPackDto> = emptyList(),
    onBrandedEmojiSelect: (String) -> Unit = onEmojiSelect,
    includeStickersForStory: Boolean = false,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val packDisk = remember { StickerPackDiskCache.get(context) }
    val downloadedPackIds = packDisk.downloadedIds.collectAsState()
    val downloadingPackIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    var tab by remember { mutableIntStateOf(0) }
    val categoryIndex = remember { mutableIntStateOf(0) }
    val brandedPackIndex = remember { mutableIntStateOf(0) }
    val brandedCatIndex = remember { mutableIntStateOf(0) }
    val userPickedCategory = remember { mutableStateOf(false) }
    val stickerPackIndex = remember { mutableIntStateOf(0) }
    val dragOffsetPx = remember { mutableFloatStateOf(0f) }
    val dismissThresholdPx = with(LocalDensity.current) { 96.dp.toPx() }

    Column(Modifier.fillMaxWidth().offset { IntOffset(0, dragOffsetPx.floatValue.roundToInt()) }) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .pointerInput(Unit) {
                    detectVerticalDragGestures(
                        onDragEnd = EmojiPanelFinishDrag(onDismiss, dismissThresholdPx, dragOffsetPx),
                        onDragCancel = EmojiPanelResetDrag(dragOffsetPx),
                        onVerticalDrag = EmojiPanelDragUpdate(dragOffsetPx),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(36.dp, 4.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            listOf("Эмодзи", "Стикеры", "GIF").forEachIndexed { i, label ->
                TextButton(onClick = { tab = i }) {
                    Text(label, color = if (tab == i) brandAccent else Color.Gray)
                }
            }
        }
        when (tab) {
            0 -> {
                val brandedTab = remember(brandedPacks) {
                    EmojiGifPanelItemContent(
                        brandedPacks, packDisk, categoryIndex, brandedPackIndex, downloadedPackIds, focusManager,
                        keyboardController, userPickedCategory, brandedCatIndex, downloadingPackIds,
                    )
                }
                LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    items(categories.size) { idx ->
                        Text(
                            categories[idx].icon,
                            Modifier
                                .clickable(onClick = CategoryClickAction(idx, focusManager, keyboardController, userPickedCategory, categoryIndex))
                                .padding(8.dp),
                            fontSize = 20.sp,
                            color = if (categoryIndex.intValue == idx) brandAccent else Color.Unspecified,
                        )
                    }
                    items(
                        brandedPacks.size,
                        key = EmojiGifPanelItemKey({ _, pack -> "branded:" + pack.id }, brandedPacks),
                        contentType = EmojiGifPanelItemContentType(brandedPacks),
                    ) { i -> brandedTab(this, i) }
                }
                val category = categories.getOrNull(categoryIndex.intValue)
                val branded = if (categoryIndex.intValue == -1) brandedPacks.getOrNull(brandedPackIndex.intValue) else null
                when {
                    category != null -> LazyVerticalGrid(
                        GridCells.Adaptive(44.dp),
                        Modifier.fillMaxWidth().height(260.dp),
                        content = EmojiGifItemContent(category.emojis, onEmojiSelect),
                    )
                    branded != null -> {
                        val list = branded.categories?.getOrNull(brandedCatIndex.intValue)?.stickers ?: branded.stickers
                        if (list.isEmpty()) {
                            ComposableSingletonsEmojiGifPanel.noRedHeartsHint()
                        } else {
                            LazyVerticalGrid(
                                GridCells.Adaptive(48.dp),
                                Modifier.fillMaxWidth().height(260.dp),
                                content = BrandedEmojiGridContent(list, onBrandedEmojiSelect, branded),
                            )
                        }
                    }
                }
            }
            1 -> {
                LazyRow(Modifier.fillMaxWidth()) {
                    items(stickerPacks.size) { i ->
                        EmojiGifPanelItemContent(
                            stickerPacks, i, stickerPackIndex, downloadingPackIds, downloadedPackIds, packDisk,
                            focusManager, keyboardController,
                        )
                    }
                }
                stickerPacks.getOrNull(stickerPackIndex.intValue)?.let { pack ->
                    LazyVerticalGrid(
                        GridCells.Adaptive(72.dp),
                        Modifier.fillMaxWidth().height(260.dp),
                        content = EmojiGifPanelStickerGrid(pack.stickers, includeStickersForStory, onBrandedEmojiSelect, onStickerSelect, pack),
                    )
                }
            }
            else -> GifTab(onGifSelect)
        }
    }
}

/** The GIF tab: trending at first, then a search once the typed query has settled. */
@Composable
private fun GifTab(onGifSelect: (GifItem) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { GifRepository(context) }
    val gifs = remember { mutableStateOf<List<GifItem>>(emptyList()) }
    val gifLoading = remember { mutableStateOf(false) }
    val gifError = remember { mutableStateOf("") }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    var query by remember { mutableStateOf("") }
    // A new query restarts the wait, so only a settled one is searched.
    LaunchedEffect(query) { gifSearchDelay(query, scope, searchJob, gifLoading, gifError, repo, gifs) }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        singleLine = true,
        leadingIcon = ComposableSingletonsEmojiGifPanel.searchIcon,
    )
    when {
        gifLoading.value && gifs.value.isEmpty() -> CircularProgressIndicator(Modifier.padding(16.dp), color = brandAccent)
        gifError.value.isNotEmpty() && gifs.value.isEmpty() -> Text(gifError.value, Modifier.padding(16.dp), color = Color.Gray)
        else -> LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().height(260.dp)) {
            items(gifs.value.size) { i -> GifGridItemContent(this, i, gifs.value, onGifSelect) }
        }
    }
}
