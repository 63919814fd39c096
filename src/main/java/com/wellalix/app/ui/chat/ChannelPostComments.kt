/*
 * Draws the comment entry point under a channel post and the bottom sheet where comments are read
 * and written. ChannelCommentsTorpedo shows a clickable bar with up to three overlapping commenter
 * avatars and a count label from commentCountLabel, and passes taps to its caller's onClick.
 * ChannelCommentsSheet gets its loading flag, comment list and sending flag from the caller and
 * keeps only local UI state: the draft text, the emoji-row toggle and the comment being replied
 * to. On send it hands the text and the reply target's id back through onSend. CommentRow lays out
 * one comment with its quoted parent and reply/delete buttons, and only invokes callbacks.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.MessageCommentDto
import com.wellalix.app.data.model.MessageCommentPreviewDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.theme.brandAccent

/**
 * Twelve quick-insert strings for the sheet's emoji row; tapping one appends it to the draft, so
 * order here is display order.
 */
internal val QuickEmojis = listOf(
    "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDD25", "\u2764\uFE0F", "\uD83D\uDC4D", "\uD83D\uDC40",
    "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F", "\uD83D\uDCAF", "\uD83E\uDD21", "\u26A1",
)

/**
 * Picks the Russian plural form for the count. Examples: 1 and 21 give the singular form, 3 and 22
 * give the 2..4 form, 5, 11, 14 and 112 give the genitive plural.
 */
fun commentCountLabel(n: Int): String {
    val mod100 = n % 100
    val mod10 = n % 10
    val word = when {
        // The 11..14 check has to come before the mod10 checks. Otherwise 11 would match mod10 ==
        // 1 and 12 would match the 2..4 branch.
        mod100 in 11..14 -> "комментариев"
        mod10 == 1 -> "комментарий"
        mod10 in 2..4 -> "комментария"
        else -> "комментариев"
    }
    // Zero or a negative count returns only the heading word with no number. Because of this, the
    // negative remainders Kotlin's % gives for n < 0 never reach the output.
    return if (n <= 0) "Комментарии" else "$n $word"
}

@Composable
fun ChannelCommentsTorpedo(
    preview: MessageCommentPreviewDto?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null preview counts as zero, so the bar still renders and shows the bare heading label.
    val count = preview?.commentCount ?: 0
    // At most three avatars are stacked. This cap keeps the offset box below from growing past
    // 48dp.
    val previewUsers = preview?.recentCommenters.orEmpty().take(3)
    val shape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 0.dp,
        bottomStart = 18.dp,
        bottomEnd = 18.dp,
    )
    // The Surface is transparent with no elevation; the visible glass look comes from the Row's
    // gradient background and border, which share the same bottom-rounded shape.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = shape,
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // A light-to-lighter white gradient that gives the bar a translucent glass effect over
        // whatever sits behind it.
        val glass = Brush.linearGradient(
            listOf(
                Color.White.copy(alpha = 0.14f),
                Color.White.copy(alpha = 0.06f),
            ),
        )
        Row(
            modifier = Modifier
                .background(glass, shape)
                .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no recent commenters the avatar stack and its spacer are skipped entirely, so
            // the label starts at the left padding.
            if (previewUsers.isNotEmpty()) {
                val avatarSize = 24.dp
                val overlap = 12.dp
                // Each avatar is shifted by overlap * index. With three users the box is 12 * 2 +
                // 24 = 48dp wide; with one user it is 24dp.
                Box(
                    modifier = Modifier
                        .width(overlap * (previewUsers.size - 1) + avatarSize)
                        .height(avatarSize),
                ) {
                    // Later avatars are drawn after earlier ones, so each one overlaps the right
                    // half of the previous avatar.
                    previewUsers.forEachIndexed { index, user ->
                        Box(
                            modifier = Modifier
                                .offset(x = overlap * index)
                                .size(avatarSize)
                                .clip(CircleShape)
                                .border(
                                    1.5.dp,
                                    Color.Black.copy(alpha = 0.35f),
                                    CircleShape,
                                ),
                        ) {
                            // The name falls back from a non-blank display name to the username,
                            // and then to "?" when both are missing.
                            Avatar(
                                name = user.displayName?.takeIf { it.isNotBlank() }
                                    ?: user.username
                                    ?: "?",
                                size = avatarSize,
                                avatarUrl = user.avatarUrl,
                            )
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) lets the label take all width not used by the avatars and chevron, and
            // the ellipsis handles long counts on narrow screens.
            Text(
                text = commentCountLabel(count),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.92f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelCommentsSheet(
    messageId: Long,
    loading: Boolean,
    comments: List<MessageCommentDto>,
    sending: Boolean,
    onDismiss: () -> Unit,
    onSend: (text: String, replyToId: Long) -> Unit,
    onDelete: ((commentId: Long) -> Unit)? = null,
    currentUserId: Long = 0L,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var input by remember { mutableStateOf("") }
    // The reply target is kept as a MutableState object as well as a delegated var. Passing the
    // holder itself to CommentsList shares one state with the reply banner and the send button
    // here, so a change made through the holder shows up in both.
    val replyToState = remember { mutableStateOf<MessageCommentDto?>(null) }
    var replyTo by replyToState
    var showEmoji by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Keyed on the list size, so it reruns whenever a comment is added or removed and scrolls to
    // the newest item. Content changes that keep the count the same do not scroll.
    LaunchedEffect(comments.size) {
        if (comments.isNotEmpty()) {
            // The isNotEmpty guard already ensures lastIndex >= 0, so maxOf only protects against
            // a negative index.
            listState.animateScrollToItem(maxOf(comments.lastIndex, 0))
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
    ) {
        // Height is capped at 88% of the sheet. imePadding lifts the input row above the on-screen
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Text(
                "Комментарии",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            when {
                // The spinner shows only while loading with nothing to display. A reload that
                // already has comments keeps showing the list instead.
                loading && comments.isEmpty() -> {
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = brandAccent)
                    }
                }
                // Reached when not loading and the list is empty: an invitation to write the first
                // comment.
                comments.isEmpty() -> {
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Пока нет комментариев — напишите первым",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                else -> {
                    // listState is attached only here, so the auto-scroll effect above acts on
                    // this list; it runs only when comments exist, which is exactly when this
                    // branch is shown.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp, 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = CommentsList(comments, currentUserId, onDelete, replyToState),
                    )
                }
            }

            // A banner above the input shows who is being answered and a one-line excerpt; it
            // appears only while replyTo is set.
            replyTo?.let { parent ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(brandAccent.copy(alpha = 0.12f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Falls back to a generic word when the parent's user or display name is
                        // null.
                        Text(
                            "Ответ ${parent.user?.displayName ?: "участнику"}",
                            color = brandAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            parent.body,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Clearing the reply target removes the banner, and the next send goes out
                    // with reply id 0.
                    IconButton(onClick = { replyTo = null }) {
                        Text("✕")
                    }
                }
            }

            // The emoji row is shown between the reply banner and the input and toggles with the
            // smiley button.
            if (showEmoji) {
                LazyRow(
                    contentPadding = PaddingValues(12.dp, 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each tap appends to the end of the draft, not at the cursor position.
                    items(QuickEmojis) { emoji ->
                        TextButton(onClick = { input += emoji }) {
                            Text(emoji)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Toggles the emoji row; the draft and reply target stay as they are.
                IconButton(onClick = { showEmoji = !showEmoji }) {
                    Text("\uD83D\uDE00")
                }
                // The field grows to at most four lines before scrolling, and weight(1f) fills the
                // space between the two icon buttons.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    placeholder = { Text("Комментарий") },
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = brandAccent.copy(alpha = 0.55f),
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                    ),
                )
                // The send guard repeats the enabled condition, so blank text or an in-flight send
                // cannot trigger onSend.
                IconButton(
                    onClick = {
                        if (input.isNotBlank() && !sending) {
                            // A missing reply target is sent as 0L, so the caller must read 0 as
                            // "not a reply".
                            onSend(input, replyTo?.id ?: 0L)
                            // The draft and reply target are cleared right after handing off,
                            // before the caller reports whether the send succeeded.
                            input = ""
                            replyTo = null
                        }
                    },
                    enabled = input.isNotBlank() && !sending,
                ) {
                    Text("➤")
                }
            }
        }
    }
}

/**
 * One comment: avatar on the left, and on the right the author, an optional quoted parent, the
 * body and action buttons.
 */
@Composable
internal fun CommentRow(
    comment: MessageCommentDto,
    isMine: Boolean,
    onReply: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The avatar uses only the display name or "?", while the author line below also falls
        // back to the username and then "User". The two can show different names for the same
        // user.
        Avatar(
            name = comment.user?.displayName ?: "?",
            size = 36.dp,
            avatarUrl = comment.user?.avatarUrl,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                comment.user?.displayName?.takeIf { it.isNotBlank() }
                    ?: comment.user?.username ?: "User",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // If the comment answers another one, a tinted box quotes the parent's author and up
            // to two lines of its body.
            comment.replyTo?.let { parent ->
                Surface(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = brandAccent.copy(alpha = 0.1f),
                ) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text(
                            parent.user?.displayName ?: "Участник",
                            color = brandAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            parent.body,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Text(
                comment.body,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = 15.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Zero content padding keeps the action buttons tight against the comment text.
                TextButton(onClick = onReply, contentPadding = PaddingValues(0.dp)) {
                    Text("Ответить")
                }
                // The delete action appears only when the caller supplies a callback, so the
                // caller decides which comments can be deleted.
                if (onDelete != null) {
                    TextButton(onClick = onDelete, contentPadding = PaddingValues(0.dp)) {
                        Text("Удалить")
                    }
                }
            }
        }
    }
}
