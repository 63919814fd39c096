/*
 * Renders chat media albums and the logic behind them: a compact tile grid inside a message, a
 * full-screen swipe viewer, a dialog for captioning and editing picked photos before sending, and
 * pure helpers that turn message lists into album items. The grid and the viewer both identify
 * items by their position in the list they are given. collectAlbumAt and isAlbumContinuation split
 * a message list into consecutive runs that share a mediaGroupId. buildSwipeGallery gathers the
 * media messages of a chat and finds the page of the tapped one. Each video page in the viewer
 * builds its own player when it enters composition and releases it when it leaves.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.media.ExoPlayerCache
import com.wellalix.app.media.MediaSaveGlassOverlay
import com.wellalix.app.ui.theme.brandAccent

/** Grid of up to ten album cells; the tenth shows "+N" when more items exist. */
@Composable
fun ChatAlbumGrid(
    items: List<AlbumMediaItem>,
    modifier: Modifier = Modifier,
    selectedIndices: Set<Int> = emptySet(),
    onItemClick: (Int) -> Unit,
    onLongClick: ((Int) -> Unit)? = null,
) {
    // At most ten cells are drawn, so indices passed to the callbacks stay within 0..9. An empty
    // list draws nothing at all, not even the clipped column.
    val shown = items.take(10)
    if (shown.isEmpty()) return
    val gap = 2.dp
    Column(
        modifier = modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp)),
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        // The layout depends on the count. One item is a full-width 4:3 tile, and two are
        // side-by-side squares. Three are two squares over a 16:9 strip. Four or more are a
        // slightly flattened top pair followed by rows of two squares.
        when (shown.size) {
            1 -> AlbumCell(
                shown[0],
                Modifier.fillMaxWidth().aspectRatio(4f / 3f),
                0,
                0 in selectedIndices,
                onItemClick,
                onLongClick
            )
            2 -> Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                shown.forEachIndexed { index, item ->
                    AlbumCell(
                        item,
                        Modifier.weight(1f).aspectRatio(1f),
                        index,
                        index in selectedIndices,
                        onItemClick,
                        onLongClick
                    )
                }
            }
            // Both Rows and the wide third cell sit in the outer Column, so the gap applies
            // between the rows as well as between cells.
            3 -> {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    AlbumCell(shown[0], Modifier.weight(1f).aspectRatio(1f), 0, 0 in selectedIndices, onItemClick, onLongClick)
                    AlbumCell(shown[1], Modifier.weight(1f).aspectRatio(1f), 1, 1 in selectedIndices, onItemClick, onLongClick)
                }
                AlbumCell(
                    shown[2],
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    2,
                    2 in selectedIndices,
                    onItemClick,
                    onLongClick
                )
            }
            else -> {
                // The 1.05 ratio makes the first two tiles a little shorter than wide, which sets
                // them apart from the square rows below.
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    AlbumCell(shown[0], Modifier.weight(1f).aspectRatio(1.05f), 0, 0 in selectedIndices, onItemClick, onLongClick)
                    AlbumCell(shown[1], Modifier.weight(1f).aspectRatio(1.05f), 1, 1 in selectedIndices, onItemClick, onLongClick)
                }
                // The cells after the first two are paired into rows, and rowIndex * 2 + 2 +
                // column maps each one back to its position in shown. For example, with 5 items
                // the rest chunk into [2,3] and [4]. Row 1, column 0 gives index 4, and that lone
                // cell is padded by the Spacer below.
                shown.drop(2).chunked(2).forEachIndexed { rowIndex, rowItems ->
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        rowItems.forEachIndexed { column, item ->
                            val index = rowIndex * 2 + 2 + column
                            // Only the tenth cell (index 9, fourth chunk row, second column) can
                            // carry the overflow badge, and only when the source list has more
                            // than the ten shown.
                            val overflow = index == 9 && items.size > 10
                            Box(Modifier.weight(1f)) {
                                AlbumCell(
                                    item,
                                    Modifier.fillMaxWidth().aspectRatio(1f),
                                    index,
                                    index in selectedIndices,
                                    onItemClick,
                                    onLongClick
                                )
                                if (overflow) {
                                    Box(
                                        modifier = Modifier
                                            .matchParentSize()
                                            .background(Color.Black.copy(alpha = 0.45f))
                                            .clickable { onItemClick(index) },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The count is taken from the full list, not from shown.
                                        // For example, 14 items show "+4" over the tenth photo.
                                        // Tapping the dimmed overlay reports index 9, the same as
                                        // tapping the cell.
                                        Text(
                                            "+${items.size - 10}",
                                            color = Color.White,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                        // Keep a lone last cell at half width
                        if (rowItems.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tile: a video frame or an image cropped to fill, plus a tinted check badge when
 * selected. A tap reports the tile's index through onItemClick. A long press is forwarded only
 * when onLongClick is non-null.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AlbumCell(
    item: AlbumMediaItem,
    modifier: Modifier,
    index: Int,
    selected: Boolean,
    onItemClick: (Int) -> Unit,
    onLongClick: ((Int) -> Unit)?,
) {
    Box(
        modifier
            .clip(RoundedCornerShape(2.dp))
            .combinedClickable(
                onLongClick = { onLongClick?.invoke(index) },
                onClick = { onItemClick(index) }
            )
    ) {
        // Only the exact type string "video" takes the video path; every other type is drawn as a
        // still image.
        if (item.type == "video") {
            VideoFrameThumbnail(item.url, Modifier.fillMaxSize(), true, 2_000_000L, item.thumbUrl)
        } else {
            // The thumbnail is preferred for grid tiles, and the full url is the fallback. The
            // dark background shows while the image loads or if it fails.
            AsyncImage(
                model = item.thumbUrl ?: item.url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().background(Color(0xFF2A2A2A)),
                contentScale = ContentScale.Crop
            )
        }
        // The tint overlay covers the whole tile, and the check badge is pinned to the top-right
        // corner above it.
        if (selected) {
            Box(Modifier.matchParentSize().background(brandAccent.copy(alpha = 0.28f)))
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(brandAccent),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Full-screen dialog that pages through items, with close and optional save buttons, a page
 * counter and a caption overlay. Images toggle a 2x zoom on double tap, and a single tap bumps a
 * counter that goes to the caption overlay. Back dismisses the dialog, but a tap outside it does
 * not.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlbumGalleryViewer(
    items: List<AlbumMediaItem>,
    startIndex: Int = 0,
    allowSave: Boolean = true,
    onDismiss: () -> Unit,
    onSaveItem: ((AlbumMediaItem) -> Unit)? = null,
) {
    if (items.isEmpty()) {
        onDismiss()
        return
    }
    // startIndex is clamped to a valid page. For example, startIndex 7 with 3 items opens page 2,
    // and -1 opens page 0.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, items.lastIndex)) { items.size }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        DisposableEffect(Unit) {
            onDispose { }
        }
        // The caption follows the current page. A blank or missing caption becomes null, which
        // hides the overlay.
        val caption = items.getOrNull(pagerState.currentPage)?.caption?.takeIf { it.isNotBlank() }
        // Keyed on the current page, so the tap count restarts at 0 whenever the user swipes to
        // another item.
        var captionTapCount by remember(pagerState.currentPage) { mutableIntStateOf(0) }
        // Zoom is a single flag for the whole viewer and is not keyed on the page.
        var zoomed by remember { mutableStateOf(false) }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Box(Modifier.fillMaxSize()) {
                // No neighbour pages are kept beyond those in view, so a video page that leaves
                // the viewport leaves composition and its player is released. Swiping is turned
                // off while zoomed so that drags do not change the page.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 0,
                    userScrollEnabled = !zoomed
                ) { page ->
                    val item = items[page]
                    if (item.type == "video") {
                        // active is true only for the settled current page, which is the only
                        // video allowed to play.
                        AlbumVideoPage(item.url, pagerState.currentPage == page)
                    } else {
                        AsyncImage(
                            model = item.url,
                            contentDescription = caption,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(page, pagerState.currentPage) {
                                    // The keys restart the gesture detector when the page changes,
                                    // so the handlers do not keep state from an earlier page.
                                    detectTapGestures(
                                        onTap = { captionTapCount++ },
                                        onDoubleTap = { zoomed = !zoomed }
                                    )
                                }
                                .graphicsLayer {
                                    // Scaling goes through the graphics layer, so the zoom changes
                                    // only drawing, not layout. It always scales around the image
                                    // centre.
                                    val scale = if (zoomed) 2f else 1f
                                    scaleX = scale
                                    scaleY = scale
                                }
                        )
                    }
                }
                MediaViewerChromeButton(
                    onDismiss,
                    Icons.Default.Close,
                    "Закрыть",
                    Modifier.align(Alignment.TopStart).padding(10.dp)
                )
                // The save button needs both the permission flag and a handler. When either is
                // missing, the button is not composed.
                if (allowSave && onSaveItem != null) {
                    MediaViewerChromeButton(
                        SaveCurrentItemAction(items, pagerState, onSaveItem),
                        Icons.Default.Download,
                        "Сохранить в галерею",
                        Modifier.align(Alignment.TopEnd).padding(10.dp)
                    )
                }
                // The page counter is one-based. For example, the third of five items shows "3 /
                // 5". A single item shows no counter.
                if (items.size > 1) {
                    Text(
                        "${pagerState.currentPage + 1} / ${items.size}",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 18.dp)
                            .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // zIndex keeps the caption above the pager and the chrome buttons, which are drawn
                // earlier in the same Box.
                if (caption != null) {
                    ViewerCaptionOverlay(
                        caption,
                        Modifier.align(Alignment.BottomCenter).zIndex(8f),
                        captionTapCount
                    )
                }
                MediaSaveGlassOverlay()
            }
        }
    }
}

/**
 * Hosts one video in a PlayerView. The player is created for the url and starts paused. It plays
 * only while active is true.
 */
@Composable
internal fun AlbumVideoPage(url: String, active: Boolean) {
    val context = LocalContext.current
    // Keyed on url, so a new url builds a fresh prepared player. The player starts with
    // playWhenReady false, so nothing plays until the effect below marks the page active.
    val player = remember(url) {
        ExoPlayerCache.buildPlayer(context).apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = false
        }
    }
    // Only the visible page plays
    LaunchedEffect(active) {
        // Runs again on each change of active. Becoming inactive both clears playWhenReady and
        // pauses, which stops playback that is already running.
        player.playWhenReady = active
        if (!active) {
            player.pause()
        }
    }
    // Keyed on the player instance, so the old player is released when the url changes as well as
    // when the page leaves composition.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The controller is on, so the user can seek and pause by hand. The active flag
                // can still override that on page changes.
                this.player = player
                useController = true
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Full-screen dialog for preparing an album before sending. It shows a three-column grid of picked
 * uris, a caption field, a view-once checkbox and a send button. onSend receives the current list,
 * which may have been edited or shortened, together with the caption and the view-once flag.
 * Dismissing only calls onDismiss and sends nothing.
 */
@Composable
fun AlbumCaptionComposer(
    uris: List<Uri>,
    onDismiss: () -> Unit,
    onSend: (List<Uri>, String, Boolean) -> Unit,
    initialCaption: String = "",
) {
    var caption by remember { mutableStateOf(initialCaption) }
    var viewOnce by remember { mutableStateOf(false) }
    // Keyed on uris, so a new input list discards any edits and removals made to the previous one.
    val itemsState = remember(uris) { mutableStateOf(uris.toList()) }
    // The MutableState objects themselves are passed to AlbumGridContent, so the grid can both
    // read and change the item list and the edit index that this function also uses.
    var items by itemsState
    // -1 means no editor is open, otherwise it holds the index being edited.
    val editIndexState = remember { mutableStateOf(-1) }
    var editIndex by editIndexState

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxSize().imePadding(),
            color = Color(0xFF111111)
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                }
                // a tap on a photo edits it, its cross takes it out of the album
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = AlbumGridContent(itemsState, onDismiss, editIndexState),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = caption,
                        onValueChange = { caption = it },
                        modifier = Modifier.weight(1f)
                    )
                    Checkbox(checked = viewOnce, onCheckedChange = { viewOnce = it })
                    // Sending is disabled once every item has been removed. The current caption
                    // and view-once values are read at the moment of the tap.
                    IconButton(
                        onClick = { onSend(items, caption, viewOnce) },
                        enabled = items.isNotEmpty()
                    ) {
                        Icon(Icons.Default.Send, contentDescription = null, tint = Color.White)
                    }
                }
            }
        }
    }

    // Replace the edited item in place and close the editor
    editIndex.takeIf { it >= 0 }?.let { idx ->
        items.getOrNull(idx)?.let { uri ->
            PhotoEditorDialog(
                uri,
                { editIndex = -1 },
                { editedUri: Uri, _: String?, _: Boolean ->
                    items = items.toMutableList().also { it[idx] = editedUri }
                    // The list is copied before it is replaced, so the state gets a new list
                    // instance and the grid recomposes. The editor's own caption and flag
                    // arguments are ignored. getOrNull above skips the editor if idx no longer
                    // fits the list.
                    editIndex = -1
                },
                false,
                ""
            )
        }
    }
}

/**
 * Converts messages to album items in the same order. A message is dropped when resolveUrl returns
 * null, so indices into the result can differ from indices into messages.
 */
fun messagesToAlbumItems(
    messages: List<MessageDto>,
    resolveUrl: (MessageDto) -> String?,
): List<AlbumMediaItem> = messages.mapNotNull { m ->
    val url = resolveUrl(m) ?: return@mapNotNull null
    // A thumbnail is kept only when the message has a non-blank thumbUrl, and it is resolved
    // separately from the main url.
    val thumb = m.thumbUrl?.takeIf { it.isNotBlank() }?.let { resolveMediaUrl(it) }
    // Every type other than "video", including "gif", becomes "image" and is drawn as a still.
    val type = if (m.type == "video") "video" else "image"
    // Placeholder bodies are not real captions
    val caption = m.body.takeIf { it.isNotBlank() && it !in setOf("Фото", "Видео") }
    AlbumMediaItem(url, type, caption, thumb)
}

/**
 * True for image, gif and video messages that have a non-blank media URL. These are the messages
 * buildSwipeGallery puts into the viewer.
 */
fun isSwipeGalleryMessage(m: MessageDto): Boolean =
    !m.mediaUrl.isNullOrBlank() && (m.type == "image" || m.type == "gif" || m.type == "video")

/**
 * Builds the viewer's item list from all media messages and returns it paired with the start page
 * for current. newestFirst reverses the order. An empty result always pairs with page 0.
 */
fun buildSwipeGallery(
    messages: List<MessageDto>,
    current: MessageDto,
    resolveUrl: (MessageDto) -> String?,
    newestFirst: Boolean = false,
): Pair<List<AlbumMediaItem>, Int> {
    val media = messages.filter { isSwipeGalleryMessage(it) }
    val ordered = if (newestFirst) media.asReversed() else media
    val seenIds = LinkedHashSet<Any?>()
    // Only the first message with each id is kept, after any reversal. A null id counts as one key
    // too, so only the first message with a null id survives.
    val unique = ordered.filter { seenIds.add(it.id) }
    val items = messagesToAlbumItems(unique, resolveUrl)
    if (items.isEmpty()) return emptyList<AlbumMediaItem>() to 0
    // The index is searched among the same messages that survived conversion, so it matches
    // positions in items. For example, if unique is [a, b(null url), c] and current is c, items
    // has two entries and the index is 1, not 2.
    var index = unique.filter { resolveUrl(it) != null }.indexOfFirst { it.id == current.id }
    // When current is not found by id, the start page falls back to the first item with the same
    // resolved url, and then to page 0.
    if (index < 0) {
        val url = resolveUrl(current)
        index = items.indexOfFirst { it.url == url }
    }
    return items to (if (index < 0) 0 else index).coerceIn(0, items.lastIndex)
}

/** Returns the album starting at [startIndex], or null if it is not the first message of a multi-item album. */
fun collectAlbumAt(messages: List<MessageDto>, startIndex: Int): List<MessageDto>? {
    val first = messages.getOrNull(startIndex) ?: return null
    // A blank or missing group id means the message is not part of an album.
    val groupId = first.mediaGroupId?.takeIf { it.isNotBlank() } ?: return null
    if (first.type !in setOf("image", "video")) return null
    // Returns null when the previous message is in the same group. This way only the first message
    // of a run starts an album, and later members are left to isAlbumContinuation.
    if (messages.getOrNull(startIndex - 1)?.mediaGroupId == groupId) return null
    val album = mutableListOf<MessageDto>()
    var i = startIndex
    // The walk stops at the first message that has a different group or is not an image or video.
    // A group split by another message therefore yields separate runs.
    while (i < messages.size) {
        val m = messages[i]
        if (m.mediaGroupId != groupId || m.type !in setOf("image", "video")) break
        album.add(m)
        i++
    }
    // A run of one is not an album. Members are reordered by albumIndex, with a missing index
    // sorting as 0. For example, indices [2, null, 1] sort to [null, 1, 2].
    return album.takeIf { it.size > 1 }?.sortedBy { it.albumIndex ?: 0 }
}

/**
 * True when the message at index belongs to a group whose run began at an earlier message. The
 * caller can then skip it, because collectAlbumAt already drew it as part of that album.
 */
fun isAlbumContinuation(messages: List<MessageDto>, index: Int): Boolean {
    val m = messages.getOrNull(index) ?: return false
    val groupId = m.mediaGroupId?.takeIf { it.isNotBlank() } ?: return false
    if (m.type !in setOf("image", "video")) return false
    // The first message in the list has no predecessor, so it is never a continuation.
    val prev = messages.getOrNull(index - 1) ?: return false
    return prev.mediaGroupId == groupId && prev.type in setOf("image", "video")
}
