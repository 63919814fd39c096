/*
 * Builds the bottom sheet that shows a clip's details and comments, plus helpers that cycle
 * playback speed and share a clip as plain text. YoutubeDescSheet first shows the ClipItemDto it
 * was given, then a single effect fetches fresh metadata and, after that, the first comments
 * through QchatApi; the metadata is merged into a local copy that the chips pass to the caller's
 * callbacks. Like and follow flags are read from and toggled in YoutubeLocalStore, and the caller
 * is told each new value. Replies are fetched per comment on first expand and written back into
 * the comment list. YtActionChip and YtCommentBlock are the stateless pieces the sheet draws with.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.YtCommentDto
import com.wellalix.app.entertainment.YoutubeLocalStore
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Kept in ascending order: nextYtPlaybackRate cycles through it by index, and its fallback index 1
 * is the 1f entry.
 */
val YtPlaybackRates = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

// Snaps to the nearest supported rate; whole rates are shown without a fraction.
fun formatYtPlaybackRate(rate: Float): String {
    // For example, 1.3 snaps to 1.25 and gives "1.25x", while 2.1 snaps to 2 and gives "2x".
    val best = YtPlaybackRates.minByOrNull { abs(it - rate) } ?: 1f
    if (best == best.toInt().toFloat()) return "${best.toInt()}x"
    return "${best}x"
}

// An unknown current rate is treated as 1x.
fun nextYtPlaybackRate(current: Float): Float {
    // For example, 2f is found at index 4, so the next index is (4 + 1) % 5 = 0 and the rate wraps
    // to 0.75. An unmatched 1.1 uses index 1 and gives 1.25.
    val idx = YtPlaybackRates.indexOfFirst { abs(it - current) < 0.01f }.let { if (it < 0) 1 else it }
    return YtPlaybackRates[(idx + 1) % YtPlaybackRates.size]
}

/**
 * Builds up to three lines: the title (or a fallback word if it is blank), then the channel on its
 * own line if it is not blank, then a watch link only when the trimmed videoId is not blank. A
 * clip with title "X", no channel and videoId " " gives just "🎬 X".
 */
fun youtubeShareText(clip: ClipItemDto): String {
    val title = clip.title.ifBlank { "Видео" }
    val channel = clip.channelTitle?.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
    val videoId = clip.videoId.trim()
    val url = if (videoId.isNotBlank()) "\nhttps://clips.example/app/yt.html?v=$videoId" else ""
    return "🎬 $title$channel$url"
}

fun shareYoutubeClip(context: Context, clip: ClipItemDto) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, youtubeShareText(clip))
    }
    // Any exception from startActivity is caught and dropped, so a failed share does nothing
    // visible.
    runCatching { context.startActivity(Intent.createChooser(intent, "Поделиться")) }
}

/**
 * Every remember below is keyed on clip.id, so opening the sheet for a different clip resets all
 * local state, and LaunchedEffect(clip.id) loads it again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YoutubeDescSheet(
    clip: ClipItemDto,
    api: QchatApi,
    onDismiss: () -> Unit,
    onChannel: (ClipItemDto) -> Unit,
    onFollowChanged: (ClipItemDto, Boolean) -> Unit,
    onLikeChanged: (ClipItemDto, Boolean) -> Unit,
    onShare: (ClipItemDto) -> Unit,
    initialTab: Int = 0,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to its full height, with no half-open
    // step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts as the passed clip, so the title and chips render at once. After the metadata fetch
    // it becomes an enriched copy.
    var current by remember(clip.id) { mutableStateOf(clip) }
    var loadingMeta by remember(clip.id) { mutableStateOf(true) }
    var comments by remember(clip.id) { mutableStateOf<List<YtCommentDto>>(emptyList()) }
    var commentsLoading by remember(clip.id) { mutableStateOf(true) }
    var commentsError by remember(clip.id) { mutableStateOf<String?>(null) }
    // Both sets hold comment ids. A comment shows as open or loading only while its id is in the
    // matching set.
    var expandedReplies by remember(clip.id) { mutableStateOf(setOf<String>()) }
    var loadingReplies by remember(clip.id) { mutableStateOf(emptySet<String>()) }
    // Read once per clip. After that only the like chip changes it, in step with
    // YoutubeLocalStore.toggleLike.
    var liked by remember(clip.id) { mutableStateOf(YoutubeLocalStore.isLiked(ctx, clip.videoId)) }
    // Keyed by channel rather than clip, so the flag is reread only when the displayed channelId
    // changes.
    var following by remember(current.channelId) {
        mutableStateOf(current.channelId?.let { YoutubeLocalStore.isFollowing(ctx, it) } == true)
    }
    // 0 is the description tab and 1 is the comments tab; out-of-range values are clamped, so 5
    // opens comments.
    var tab by remember(clip.id) { mutableStateOf(initialTab.coerceIn(0, 1)) }

    // The comments request starts only after the metadata request has finished. Both are wrapped
    // in runCatching, so a failure in either leaves the loading flags cleared rather than stuck.
    LaunchedEffect(clip.id) {
        loadingMeta = true
        commentsLoading = true
        commentsError = null
        val data = runCatching { api.ytVideo(clip.videoId).item }.getOrNull()
        if (data != null) {
            // Title, thumbnail and channel title replace the clip's values only when they are
            // non-blank. The other fields replace them whenever they are non-null, so an empty
            // description from the server does override the clip's one. Fields not listed keep the
            // clip's values.
            current = clip.copy(
                title = data.title?.takeIf { it.isNotBlank() } ?: clip.title,
                thumbUrl = data.thumbUrl?.takeIf { it.isNotBlank() } ?: clip.thumbUrl,
                channelTitle = data.channelTitle?.takeIf { it.isNotBlank() } ?: clip.channelTitle,
                channelId = data.channelId ?: clip.channelId,
                description = data.description ?: clip.description,
                viewCount = data.viewCount ?: clip.viewCount,
                likeCount = data.likeCount ?: clip.likeCount,
                commentCount = data.commentCount ?: clip.commentCount,
                durationSec = data.durationSec ?: clip.durationSec,
            )
        }
        loadingMeta = false
        // Three outcomes: the request threw (a fixed message is shown), the response has a
        // non-blank error (that text is shown), or the items are shown.
        val comRes = runCatching { api.ytComments(clip.videoId, limit = 15) }.getOrNull()
        if (comRes == null) {
            commentsError = "Не удалось загрузить комментарии"
            comments = emptyList()
        } else if (comRes.error.isNullOrBlank()) {
            comments = comRes.items
            commentsError = null
        } else {
            commentsError = comRes.error
            comments = emptyList()
        }
        commentsLoading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    current.title.ifBlank { "Видео" },
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The tab index is the list position, which matches the 0 and 1 values that tab is
                // clamped to.
                listOf("Описание", "Комменты").forEachIndexed { i, label ->
                    Text(
                        text = label,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (tab == i) brandAccent else Color.White.copy(alpha = 0.06f))
                            .clickable { tab = i }
                            .padding(vertical = 8.dp),
                        color = if (tab == i) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            if (tab == 0) {
                if (loadingMeta) {
                    CircularProgressIndicator(modifier = Modifier.padding(vertical = 12.dp).size(22.dp), color = brandAccent, strokeWidth = 2.dp)
                } else {
                    // Only the parts that are present are joined with " · ", so a clip with only a
                    // view count shows one item and no separators.
                    val metaLine = buildList {
                        current.channelTitle?.takeIf { it.isNotBlank() }?.let { add(it) }
                        current.viewCount?.let { add("${formatYtStat(it)} просмотров") }
                        current.likeCount?.let { add("♥ ${formatYtStat(it)}") }
                        current.commentCount?.let { add("💬 ${formatYtStat(it)}") }
                        // Minutes are not split into hours: 125 s gives "2:05" and 3725 s gives
                        // "62:05".
                        current.durationSec?.let { add("%d:%02d".format(it / 60, it % 60)) }
                    }.joinToString(" · ")
                    if (metaLine.isNotEmpty()) {
                        Text(metaLine, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The text is cut to 4000 characters before layout and then shown in at most
                    // 12 lines.
                    Text(
                        (current.description ?: "").ifBlank { "Нет описания" }.take(4000),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 12,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The channel and follow chips appear only when there is a channel id. This
                    // also means orEmpty() below always receives a non-blank id.
                    if (!current.channelId.isNullOrBlank()) {
                        // Dismisses first, then passes the enriched copy, so the caller gets the
                        // fetched channel fields.
                        YtActionChip("Канал") { onDismiss(); onChannel(current) }
                        YtActionChip(
                            if (following) "✓ Подписка" else "+ Подписаться",
                        ) {
                            // The label flips at once. The store is toggled rather than set, so it
                            // stays in step only while the local flag matches it. The callback
                            // gets the new value.
                            val n = !following
                            following = n
                            YoutubeLocalStore.toggleFollow(ctx, current.channelId.orEmpty(), current.channelTitle)
                            onFollowChanged(current, n)
                        }
                    }
                    // Works like the follow chip. The whole enriched clip goes to the store, so
                    // the store can save its metadata.
                    YtActionChip(if (liked) "♥ В избранном" else "♡ В избранное") {
                        val n = !liked
                        liked = n
                        YoutubeLocalStore.toggleLike(ctx, current)
                        onLikeChanged(current, n)
                    }
                    YtActionChip("Поделиться", primary = true) { onDismiss(); onShare(current) }
                }
            } else {
                Spacer(Modifier.height(8.dp))
                if (commentsLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = brandAccent, strokeWidth = 2.dp)
                } else if (commentsError != null) {
                    Text(commentsError!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                } else if (comments.isEmpty()) {
                    Text("Комментариев пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Comment ids are used as LazyColumn keys, so they must be unique within
                        // the list or the list throws.
                        items(comments, key = { it.id }) { c ->
                            YtCommentBlock(
                                comment = c,
                                repliesOpen = expandedReplies.contains(c.id),
                                repliesLoading = loadingReplies.contains(c.id),
                                onToggleReplies = {
                                    val open = expandedReplies.contains(c.id)
                                    if (open) {
                                        expandedReplies = expandedReplies - c.id
                                    } else {
                                        expandedReplies = expandedReplies + c.id
                                        // A fetch starts only if the comment has no inline replies
                                        // and reports some. Once replies are stored in the
                                        // comment, later expands reuse them without a new request.
                                        if (c.replies.isEmpty() && c.replyCount > 0) {
                                            loadingReplies = loadingReplies + c.id
                                            // This runs in the sheet's composition scope, so the
                                            // request is cancelled if the sheet leaves
                                            // composition.
                                            scope.launch {
                                                val more = runCatching {
                                                    api.ytCommentReplies(clip.videoId, parentId = c.id, limit = 10)
                                                }.getOrNull()
                                                // The map runs on the latest comments when the
                                                // result arrives. It replaces the replies only when
                                                // the fetch returned at least one item. Otherwise
                                                // the comment is left as it was, with its section
                                                // open.
                                                comments = comments.map { item ->
                                                    if (item.id == c.id && !more?.items.isNullOrEmpty()) {
                                                        item.copy(replies = more!!.items)
                                                    } else item
                                                }
                                                // Cleared whether the fetch succeeded or not, so the
                                                // toggle label does not stay on "Загрузка…".
                                                loadingReplies = loadingReplies - c.id
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun YtActionChip(label: String, primary: Boolean = false, onClick: () -> Unit) {
    // The chip is a pill-shaped Text. primary switches it to the brand accent with white text.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (primary) brandAccent else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (primary) Color.White else MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
    )
}

@Composable
private fun YtCommentBlock(
    comment: YtCommentDto,
    repliesOpen: Boolean,
    repliesLoading: Boolean,
    onToggleReplies: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(10.dp),
    ) {
        // A blank or missing author falls back to a dash. Comment text is cut to 500 characters.
        Text(comment.author?.takeIf { it.isNotBlank() } ?: "—", color = brandAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(comment.text.take(500), color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
        if (comment.likeCount > 0) {
            Text("♥ ${comment.likeCount}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        // The toggle shows if the server reports replies or some are already attached. A comment
        // with replyCount 0 and two inline replies still gets "Ответы (2)".
        if (comment.replyCount > 0 || comment.replies.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            val toggleLabel = when {
                // Loading has priority over the open state, so while a fetch runs the label stays
                // "Загрузка…" even after the section is collapsed.
                repliesLoading -> "Загрузка…"
                repliesOpen -> "Скрыть ответы"
                else -> "Ответы (${comment.replyCount.coerceAtLeast(comment.replies.size)})"
            }
            Text(
                toggleLabel,
                color = brandAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onToggleReplies),
            )
            if (repliesOpen) {
                Spacer(Modifier.height(6.dp))
                // Only the replies attached to the comment are drawn, so an open section with none
                // fetched shows nothing under the toggle.
                comment.replies.forEach { r ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, bottom = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))
                            .padding(8.dp),
                    ) {
                        Text(r.author?.takeIf { it.isNotBlank() } ?: "—", color = brandAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(r.text.take(500), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
