/*
 * Renders one chat row. MessageBubble prepares the gesture state, the resolved media URL and the
 * gift preview, then draws the avatar column and the bubble, and passes the body to
 * MessageContent. MessageContent picks what to draw from the message type: album, picture, video,
 * voice, music, file, poll, call, payment, stars, gift, draft, game or text. Text runs through
 * linkifyMessageText, whose URL and MENTION annotations LinkifiedMessageText reads on tap.
 * ReplyQuote, MessageFooter, LinkPreviewCard and PollContent draw the parts around and inside the
 * body. Handlers are read through rememberUpdatedState, so long-lived pointer detectors always
 * call the newest lambdas.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.LinkPreviewDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.components.MediaDownloadControls
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.ChatAlbumGrid
import com.wellalix.app.ui.components.ChatVideoThumbnail
import com.wellalix.app.ui.components.MusicMessagePlayer
import com.wellalix.app.ui.components.StickerMessageImageRetryAction
import com.wellalix.app.ui.components.StyledDisplayName
import com.wellalix.app.ui.components.VoiceMessagePlayer
import com.wellalix.app.ui.components.looksLikeSongMessage
import com.wellalix.app.ui.components.messagesToAlbumItems
import com.wellalix.app.ui.components.parseVoiceDurationMs
import com.wellalix.app.ui.components.resolvePlayableMediaUrl
import com.wellalix.app.ui.util.QchatTime
import org.json.JSONObject

/**
 * One row of the chat: a message (or the album whose first item it is) with its sender, reply
 * quote, content by [msg]'s type, translation, reactions, time and ticks. The row's handlers come
 * from ChatScreenItemContent; this only hands each to the element it belongs to.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: MessageDto,
    albumMessages: List<MessageDto>?,
    replyTarget: MessageDto?,
    isOwn: Boolean,
    isGroup: Boolean,
    isDark: Boolean,
    bubbleOut: Color,
    bubbleIn: Color,
    accent: Color,
    onTap: () -> Unit,
    onLongTap: () -> Unit,
    onQuickReaction: () -> Unit,
    onReactionSelect: (String) -> Unit,
    selectionMode: Boolean,
    isSelected: Boolean,
    onImageClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    onExpandVideoNote: (String, Long, Long) -> Unit,
    onAlbumClick: (List<AlbumMediaItem>, Int) -> Unit,
    onAlbumPhotoToggle: (Long) -> Unit,
    onAlbumPhotoLongPress: (Long) -> Unit,
    selectedInAlbum: Set<Long>,
    updateState: ChatViewModel.UpdateDownloadState?,
    onUpdateDownload: (() -> Unit)?,
    onPromo: (() -> Unit)?,
    onPwaCanaryInstall: (() -> Unit)?,
    onPwaCanaryOpen: (() -> Unit)?,
    onApkCanaryInstall: (() -> Unit)?,
    onApkCanaryOpen: (() -> Unit)?,
    onApkDraftOpen: (() -> Unit)?,
    onApkDraftDiscard: (() -> Unit)?,
    onUpdatePause: (() -> Unit)?,
    onUpdateResume: (() -> Unit)?,
    onUpdateCancel: (() -> Unit)?,
    isPending: Boolean,
    sendFailed: Boolean,
    uploadProgress: Int?,
    textScale: Float,
    bubbleRadiusDp: Int,
    showAvatar: Boolean,
    showSenderName: Boolean,
    peerAvatarUrl: String?,
    peerName: String?,
    currentUserId: Long,
    onVotePoll: (Long, Int) -> Unit,
    durakInvite: @Composable (String) -> Unit,
    onOpenPlaygama: (com.wellalix.app.ui.games.PlaygamaLaunch) -> Unit,
    onVoiceListened: (Long) -> Unit,
    onSaveMedia: (Long) -> Unit,
    onOpenReaders: (() -> Unit)?,
    isChannel: Boolean,
    channelTitle: String?,
    isPreview: Boolean,
    autoLoadMedia: Boolean,
    onManualLoadMedia: () -> Unit,
    resolveMediaUrl: suspend (String) -> String?,
    fetchLinkPreview: suspend (String) -> Result<LinkPreviewDto>,
    onOpenChannelJoin: (String) -> Unit,
    onLinkClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    highlighted: Boolean,
    onCallBubbleClick: (Long, Boolean) -> Unit,
    onBack: () -> Unit,
    onSendStars: (Long, Int) -> Unit,
    onSendGift: (Long, String) -> Unit,
    onRefundGift: (Long, String) -> Unit,
    onSwipeReply: (() -> Unit)?,
    onJumpToReply: ((Long) -> Unit)?,
    translatedText: String?,
    commentsContent: (@Composable ColumnScope.() -> Unit)?,
    onQpayPayRequest: ((Long, String) -> Unit)? = null,
    onQpayClaimCheck: ((Long, String) -> Unit)? = null,
    onOpenQpayTab: (() -> Unit)? = null,
    onQpayCancelCheck: ((Long, String) -> Unit)? = null,
    downloadManager: com.wellalix.app.media.MediaDownloadManager? = null,
    onCanaryApprove: (() -> Unit)? = null,
    onCanaryReject: (() -> Unit)? = null,
) {
    // Haptic feedback is shared by the swipe tracker, the bubble long-press and the media
    // long-press actions.
    val haptic = LocalHapticFeedback.current
    // pointerInput and combinedClickable blocks outlive one composition. Reading these State
    // wrappers when an event fires calls the handler from the latest recomposition without
    // restarting the detectors.
    val latestTap = rememberUpdatedState(onTap)
    val latestLongPress = rememberUpdatedState(onLongTap)
    val latestDoubleTap = rememberUpdatedState(onQuickReaction)
    val latestSwipeReply = rememberUpdatedState(onSwipeReply)
    // The horizontal drag of the swipe-to-reply gesture, written by trackSwipeReply. graphicsLayer
    // applies it as translationX, so the row moves without recomposing.
    val swipeOffset = remember { mutableFloatStateOf(0f) }
    // a tap on a gift opens its preview
    val giftInfo = remember(msg.type, msg.body) { if (msg.type == "gift") giftMessageInfo(msg) else null }
    // Whether the gift preview dialog is open. It is set through TapGiftPreviewHandler and cleared
    // by the dialog's dismiss.
    val showGiftPreview = remember { mutableStateOf(false) }
    val textColor = if (isDark) Color.White else Color(0xFF111111)
    val bubbleColor = if (isOwn) bubbleOut else bubbleIn
    // The when puts selection above highlight. A row that is both selected and highlighted gets
    // the 0.18 alpha tint.
    val rowTint = when {
        isSelected -> accent.copy(alpha = 0.18f)
        highlighted -> accent.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    // The media URL as the screen resolves it (local copy, view-once grant); until it answers,
    // the plain resolution is shown.
    val rawMedia = msg.mediaUrl
    // Starts from resolvePlayableMediaUrl's immediate result and restarts when rawMedia changes. A
    // blank URL skips the suspend call, and a null answer keeps the initial value.
    val mediaUrl by produceState(resolvePlayableMediaUrl(rawMedia, msg.id), rawMedia) {
        if (!rawMedia.isNullOrBlank()) resolveMediaUrl(rawMedia)?.let { value = it }
    }
    if (showGiftPreview.value && giftInfo != null) {
        // isMine is !isOwn, so a received gift's dialog labels the sender "От:" and an own gift
        // reads "Подарил(а):". The sender's display name is passed in, and the dialog uses it
        // unless the gift is anonymous.
        GiftPreviewDialog(giftInfo, isMine = !isOwn, fromUsername = msg.sender?.displayName) { showGiftPreview.value = false }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(rowTint)
            .pointerInput(onSwipeReply != null) {
                if (onSwipeReply != null) {
                    awaitEachGesture {
                        // Each gesture converts the 80dp and 56dp distances to pixels and passes
                        // them to trackSwipeReply with the haptics, the latest reply handler and
                        // the offset state.
                        trackSwipeReply(80.dp.toPx(), 56.dp.toPx(), haptic, latestSwipeReply, swipeOffset)
                    }
                }
            }
            .graphicsLayer { translationX = swipeOffset.floatValue }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (isOwn && !isChannel) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Incoming messages of groups and private chats keep a column for the avatar of a run's last bubble.
        if (!isOwn && !isChannel) {
            // Only incoming rows outside channels reserve this column.
            if (showAvatar) {
                Avatar(
                    name = msg.sender?.displayName ?: peerName.orEmpty(),
                    size = 32.dp,
                    avatarUrl = msg.sender?.avatarUrl ?: peerAvatarUrl,
                )
            } else {
                // The spacer matches the avatar's 32dp, so bubbles in a run stay aligned when only
                // one of them shows the avatar.
                Spacer(Modifier.width(32.dp))
            }
            Spacer(Modifier.width(6.dp))
        }
        // The bubble is capped at 300dp wide. Gift bubbles route taps through
        // TapGiftPreviewHandler with a zero offset and other bubbles through BubbleLatestTap.
        // Preview copies turn off double tap by passing null.
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(bubbleRadiusDp.dp))
                .background(bubbleColor)
                .combinedClickable(
                    // A preview copy of the bubble (isPreview) answers no gestures.
                    onClick = if (isPreview) MessageBubbleNoOpClick else if (giftInfo == null) BubbleLatestTap(latestTap)
                        else { { TapGiftPreviewHandler(selectionMode, giftInfo, latestTap, showGiftPreview)(Offset.Zero) } },
                    onLongClick = if (isPreview) MessageBubbleNoOpLongClick else BubbleLongPressHaptic(haptic, latestLongPress),
                    onDoubleClick = if (isPreview) null else BubbleDoubleTap(selectionMode, latestDoubleTap),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // In a channel with a title, the title replaces the sender line even when
            // showSenderName is true.
            if (isChannel && !channelTitle.isNullOrBlank()) {
                Text(channelTitle, color = accent, fontWeight = FontWeight.SemiBold, fontSize = (14 * textScale).sp)
            } else if (showSenderName) {
                StyledDisplayName(
                    text = msg.sender?.displayName.orEmpty(),
                    user = msg.sender,
                    fontSize = (14 * textScale).sp,
                    color = accent,
                )
            }
            // A blank forwarded-from name shows no forward line.
            msg.forwardedFromName?.takeIf { it.isNotBlank() }?.let {
                Text("Переслано от $it", color = accent, fontSize = (12 * textScale).sp, fontStyle = FontStyle.Italic)
            }
            // The quote is tappable only when onJumpToReply is given. JumpToReplyAction receives
            // that handler together with this message.
            replyTarget?.let { target ->
                ReplyQuote(target, accent, textColor, textScale, onJumpToReply?.let { JumpToReplyAction(it, msg) })
            }
            // cardActions keeps only the non-null handlers, in the order listed, and each becomes
            // a TextButton with its label. "Открыть" and "Установить" can each appear more than
            // once when several of their handlers are set.
            MessageContent(
                msg = msg,
                albumMessages = albumMessages,
                mediaUrl = mediaUrl,
                isOwn = isOwn,
                textColor = textColor,
                accent = accent,
                textScale = textScale,
                selectionMode = selectionMode,
                haptic = haptic,
                latestTap = latestTap,
                latestLongPress = latestLongPress,
                latestDoubleTap = latestDoubleTap,
                onImageClick = onImageClick,
                onVideoClick = onVideoClick,
                onExpandVideoNote = onExpandVideoNote,
                onAlbumClick = onAlbumClick,
                onAlbumPhotoToggle = onAlbumPhotoToggle,
                onAlbumPhotoLongPress = onAlbumPhotoLongPress,
                selectedInAlbum = selectedInAlbum,
                updateState = updateState,
                cardActions = listOfNotNull(
                    onUpdateDownload?.let { "Скачать" to it },
                    onUpdatePause?.let { "Пауза" to it },
                    onUpdateResume?.let { "Продолжить" to it },
                    onUpdateCancel?.let { "Отмена" to it },
                    onPromo?.let { "Открыть" to it },
                    onPwaCanaryInstall?.let { "Установить" to it },
                    onPwaCanaryOpen?.let { "Открыть" to it },
                    onApkCanaryInstall?.let { "Установить" to it },
                    onApkCanaryOpen?.let { "Открыть" to it },
                    onCanaryApprove?.let { "Одобрить" to it },
                    onCanaryReject?.let { "Отклонить" to it },
                ),
                onApkDraftOpen = onApkDraftOpen,
                onApkDraftDiscard = onApkDraftDiscard,
                currentUserId = currentUserId,
                onVotePoll = onVotePoll,
                durakInvite = durakInvite,
                onOpenPlaygama = onOpenPlaygama,
                onVoiceListened = onVoiceListened,
                onSaveMedia = onSaveMedia,
                autoLoadMedia = autoLoadMedia,
                onManualLoadMedia = onManualLoadMedia,
                fetchLinkPreview = fetchLinkPreview,
                onOpenChannelJoin = onOpenChannelJoin,
                onLinkClick = onLinkClick,
                onMentionClick = onMentionClick,
                onCallBubbleClick = onCallBubbleClick,
                onSendStars = onSendStars,
                onSendGift = onSendGift,
                onRefundGift = onRefundGift,
                onQpayPayRequest = onQpayPayRequest,
                onQpayClaimCheck = onQpayClaimCheck,
                onOpenQpayTab = onOpenQpayTab,
                onQpayCancelCheck = onQpayCancelCheck,
                downloadManager = downloadManager,
            )
            // A blank translation is treated as none.
            translatedText?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "Перевод: $it",
                    color = textColor.copy(alpha = 0.85f),
                    fontStyle = FontStyle.Italic,
                    fontSize = (14 * textScale).sp,
                )
            }
            // The upload bar shows only while the message is pending and its progress is known.
            if (isPending && uploadProgress != null) {
                LinearProgressIndicator(
                    progress = ProgressFractionProvider(uploadProgress),
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = accent,
                )
            }
            // Each reaction chip shows its emoji and count and is tinted more strongly when
            // reactedByMe is true. A tap passes only the emoji to onReactionSelect.
            if (msg.reactions.isNotEmpty()) {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    msg.reactions.forEach { r ->
                        Text(
                            "${r.emoji} ${r.count}",
                            fontSize = (13 * textScale).sp,
                            color = textColor,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (r.reactedByMe) accent.copy(alpha = 0.35f) else textColor.copy(alpha = 0.1f))
                                .clickable { onReactionSelect(r.emoji) }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            MessageFooter(msg, isOwn, isPending, sendFailed, textColor, accent, onOpenReaders)
            // Preview copies never draw the comments section, even when commentsContent is set.
            if (commentsContent != null && !isPreview) commentsContent()
        }
    }
}

/** The quoted message above a reply; tapping it scrolls to the original. */
@Composable
private fun ReplyQuote(target: MessageDto, accent: Color, textColor: Color, textScale: Float, onClick: (() -> Unit)?) {
    // The quote's clickable is disabled when there is no jump handler, so such quotes take no
    // clicks.
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = 0.12f))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(end = 6.dp),
    ) {
        // A 3dp accent bar on the quote's leading edge, fixed at 36dp high.
        Box(Modifier.width(3.dp).height(36.dp).background(accent))
        Column(Modifier.padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
            Text(target.sender?.displayName.orEmpty(), color = accent, fontSize = (12 * textScale).sp, fontWeight = FontWeight.SemiBold)
            // MessagePreviewText gives the quoted message's summary, cut to one ellipsized line.
            Text(
                MessagePreviewText(target),
                color = textColor.copy(alpha = 0.8f),
                fontSize = (12 * textScale).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Edited mark, time, channel views and, on own messages, the send state: clock, failed, one or two ticks. */
@Composable
private fun ColumnScope.MessageFooter(
    msg: MessageDto,
    isOwn: Boolean,
    isPending: Boolean,
    sendFailed: Boolean,
    textColor: Color,
    accent: Color,
    onOpenReaders: (() -> Unit)?,
) {
    // Every footer element except the read ticks uses this 60% alpha colour.
    val dim = textColor.copy(alpha = 0.6f)
    // The footer is clickable only when onOpenReaders is given. Otherwise the let returns the
    // modifier unchanged.
    Row(
        Modifier.align(Alignment.End).padding(top = 2.dp).let { m -> onOpenReaders?.let { m.clickable(onClick = it) } ?: m },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The eye icon and count appear only when channelViewCount is set, including a value of 0.
        msg.channelViewCount?.let { views ->
            Icon(Icons.Filled.Visibility, contentDescription = null, tint = dim, modifier = Modifier.size(12.dp))
            Text("$views", color = dim, fontSize = 11.sp)
        }
        // The edited mark depends only on editedAt being set.
        if (msg.editedAt != null) Text("изм.", color = dim, fontSize = 11.sp)
        Text(QchatTime.formatMessageTime(msg.createdAt), color = dim, fontSize = 11.sp)
        if (isOwn) {
            // The when's order sets priority: failed beats pending, and pending beats read. Read
            // means isRead, or any readCount above zero. For example, a message with sendFailed
            // true and readCount 2 still shows the error icon.
            val (icon, tint, label) = when {
                sendFailed -> Triple(Icons.Filled.ErrorOutline, Color(0xFFE53935), "Не отправлено")
                isPending -> Triple(Icons.Filled.Schedule, dim, "Отправляется")
                msg.isRead || msg.readCount > 0 -> Triple(Icons.Filled.DoneAll, accent, "Прочитано")
                else -> Triple(Icons.Filled.Done, dim, "Отправлено")
            }
            // The label is the icon's content description, so screen readers announce the send
            // state.
            Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(14.dp))
        }
    }
}

private val urlRegex = Regex("""(https?://|www\.)[^\s<>"]+""", RegexOption.IGNORE_CASE)
private val mentionRegex = Regex("""(?<![\w@])@[A-Za-z0-9_]{3,}""")

/** The body with URL and MENTION annotations that [LinkifiedTap] reads. */
internal fun linkifyMessageText(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // The full text is appended once. Every annotation and style below is placed by offsets into
    // that same string.
    append(text)
    urlRegex.findAll(text).forEach { m ->
        val url = m.value.trimEnd('.', ',', ')', '!', '?', ':', ';')
        val end = m.range.first + url.length
        val full = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
        // A mention inside a URL, such as "/@user1", also gets a MENTION annotation over part of
        // the same range.
        addStringAnnotation("URL", full, m.range.first, end)
        addStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline), m.range.first, end)
    }
    // The annotation stores the name without "@". range.last is inclusive, so the end is last + 1.
    mentionRegex.findAll(text).forEach { m ->
        addStringAnnotation("MENTION", m.value.removePrefix("@"), m.range.first, m.range.last + 1)
        addStyle(SpanStyle(color = linkColor), m.range.first, m.range.last + 1)
    }
}

/** A channel invite link's key: the last path segment after "/join/" or "/+". */
private fun channelInviteKey(url: String): String? =
    Regex("""/(?:join/|\+)([A-Za-z0-9_-]{4,})/?$""").find(url)?.groupValues?.get(1)

/** Text with tappable links, mentions and channel invites; plain taps go to the bubble's handlers. */
@Composable
private fun LinkifiedMessageText(
    text: String,
    textColor: Color,
    accent: Color,
    textScale: Float,
    selectionMode: Boolean,
    latestTap: androidx.compose.runtime.State<() -> Unit>,
    latestLongPress: androidx.compose.runtime.State<() -> Unit>,
    latestDoubleTap: androidx.compose.runtime.State<() -> Unit>,
    onLinkClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onOpenChannelJoin: (String) -> Unit,
) {
    // Linkifying runs again only when the text or accent changes. withCustomEmoji returns a pair:
    // the text to draw and its inline content map.
    val annotated = remember(text, accent) { linkifyMessageText(text, accent) }
    val emoji = remember(annotated) { withCustomEmoji(annotated) }
    // The latest text layout, which LinkifiedTap needs to turn a tap position into a character
    // offset.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // A set of strings shared with LinkifiedTap and kept across recompositions of this text.
    val openSpoilers = remember { mutableStateOf(emptySet<String>()) }
    // These copy the current values of the outer State wrappers, refreshed each recomposition, so
    // the tap handlers read the newest callbacks.
    val plain = rememberUpdatedState<(() -> Unit)?>(latestTap.value)
    val long = rememberUpdatedState<(() -> Unit)?>(latestLongPress.value)
    val double = rememberUpdatedState<(() -> Unit)?>(latestDoubleTap.value)
    // Invite links go to onOpenChannelJoin with their key, and all other links go to onLinkClick.
    // For example, ".../join/abcd" yields the key "abcd", while ".../+abc" has only three
    // characters and opens as a plain link.
    val openUrl: (String) -> Unit = { url -> channelInviteKey(url)?.let(onOpenChannelJoin) ?: onLinkClick(url) }
    Text(
        emoji.first,
        color = textColor,
        fontSize = (15 * textScale).sp,
        inlineContent = emoji.second,
        onTextLayout = { layoutResult.value = it },
        modifier = Modifier.pointerInput(annotated, selectionMode) {
            // The detector restarts when the annotated text or selectionMode changes. The plain,
            // long and double-tap handlers are read through their State wrappers, so a change to
            // them does not need a restart.
            detectTapGestures(
                onTap = LinkifiedTap(selectionMode, plain, annotated, layoutResult, openSpoilers, openUrl, onMentionClick),
                onLongPress = LinkifiedLongPress(long),
                onDoubleTap = LinkifiedDoubleTap(selectionMode, double),
            )
        },
    )
}

/** The message's own content, picked by its type. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageContent(
    msg: MessageDto,
    albumMessages: List<MessageDto>?,
    mediaUrl: String?,
    isOwn: Boolean,
    textColor: Color,
    accent: Color,
    textScale: Float,
    selectionMode: Boolean,
    haptic: HapticFeedback,
    latestTap: androidx.compose.runtime.State<() -> Unit>,
    latestLongPress: androidx.compose.runtime.State<() -> Unit>,
    latestDoubleTap: androidx.compose.runtime.State<() -> Unit>,
    onImageClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    onExpandVideoNote: (String, Long, Long) -> Unit,
    onAlbumClick: (List<AlbumMediaItem>, Int) -> Unit,
    onAlbumPhotoToggle: (Long) -> Unit,
    onAlbumPhotoLongPress: (Long) -> Unit,
    selectedInAlbum: Set<Long>,
    updateState: ChatViewModel.UpdateDownloadState?,
    cardActions: List<Pair<String, () -> Unit>>,
    onApkDraftOpen: (() -> Unit)?,
    onApkDraftDiscard: (() -> Unit)?,
    currentUserId: Long,
    onVotePoll: (Long, Int) -> Unit,
    durakInvite: @Composable (String) -> Unit,
    onOpenPlaygama: (com.wellalix.app.ui.games.PlaygamaLaunch) -> Unit,
    onVoiceListened: (Long) -> Unit,
    onSaveMedia: (Long) -> Unit,
    autoLoadMedia: Boolean,
    onManualLoadMedia: () -> Unit,
    fetchLinkPreview: suspend (String) -> Result<LinkPreviewDto>,
    onOpenChannelJoin: (String) -> Unit,
    onLinkClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
    onCallBubbleClick: (Long, Boolean) -> Unit,
    onSendStars: (Long, Int) -> Unit,
    onSendGift: (Long, String) -> Unit,
    onRefundGift: (Long, String) -> Unit,
    onQpayPayRequest: ((Long, String) -> Unit)?,
    onQpayClaimCheck: ((Long, String) -> Unit)?,
    onOpenQpayTab: (() -> Unit)?,
    onQpayCancelCheck: ((Long, String) -> Unit)?,
    downloadManager: com.wellalix.app.media.MediaDownloadManager?,
) {
    val uriHandler = LocalUriHandler.current
    // The tap handler is read once per composition. Branches below that call onTap use the value
    // from that composition.
    val onTap = latestTap.value
    val longPress = BubbleLongPressHapticAlt(haptic, latestLongPress)
    val body = msg.body
    // The caption is null for a blank body and for placeholder bodies such as "Фото" or "GIF", so
    // those are never shown as text.
    val caption = body.takeIf { it.isNotBlank() && it !in setOf("Фото", "Видео", "Видеосообщение", "Голосовое", "GIF") }
    val text: @Composable (String) -> Unit = { t ->
        LinkifiedMessageText(
            t, textColor, accent, textScale, selectionMode, latestTap, latestLongPress, latestDoubleTap,
            onLinkClick, onMentionClick, onOpenChannelJoin,
        )
    }
    // Manual loading applies only to image, video and gif. Stickers, voice, music and files load
    // as usual.
    val needsLoad = !autoLoadMedia && msg.type in setOf("image", "video", "gif")
    // A view-once photo or video stays covered for the recipient until opened once.
    if (msg.isViewOnce && !isOwn) {
        // The whole row is one click target covering the eye icon and the state text.
        Row(
            Modifier.clickable {
                // In selection mode a tap only selects. Otherwise an unopened item opens the
                // viewer for its type with the resolved URL, or an empty string. Once opened, a
                // tap does nothing.
                if (selectionMode) onTap()
                // the server hides the media until it is opened once, so the tap asks for it
                else if (msg.viewOnceOpened != true) mediaUrl.orEmpty().let { if (msg.type == "video") onVideoClick(it) else onImageClick(it) }
            }.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Visibility, contentDescription = null, tint = accent)
            Spacer(Modifier.width(6.dp))
            Text(if (msg.viewOnceOpened == true) "Просмотрено" else "Однопросмотрное медиа", color = textColor)
        }
        // Returning here also skips the update progress and card-action buttons at the end of this
        // function. The same holds for the manual-load branch below.
        return
    }
    // A message waiting for manual load shows only the load button and its caption.
    if (needsLoad) {
        TextButton(onClick = onManualLoadMedia) { Text("Загрузить медиа") }
        caption?.let { text(it) }
        return
    }
    when {
        // An album needs more than one message. A single-item album falls through to the per-type
        // branches below.
        albumMessages != null && albumMessages.size > 1 -> {
            val items = remember(albumMessages) { messagesToAlbumItems(albumMessages, AlbumItemUrl) }
            // Turns the selected message ids into positions in the album, as the grid expects.
            val selectedIndices = albumMessages.withIndex().filter { it.value.id in selectedInAlbum }.map { it.index }.toSet()
            ChatAlbumGrid(
                items = items,
                selectedIndices = selectedIndices,
                onItemClick = AlbumItemClickAction(selectionMode, albumMessages, onAlbumPhotoToggle, onTap, onAlbumClick, items),
                onLongClick = { i -> albumMessages.getOrNull(i)?.let { onAlbumPhotoLongPress(it.id) } },
            )
            // Shows the first album item's body that is neither blank, "Фото" nor "Видео". Other
            // placeholders such as "GIF" are not filtered here.
            albumMessages.firstNotNullOfOrNull { m -> m.body.takeIf { it.isNotBlank() && it !in setOf("Фото", "Видео") } }?.let { text(it) }
        }
        msg.type == "image" || msg.type == "gif" || msg.type == "sticker" -> {
            // Stickers are capped at 160dp wide, and pictures and GIFs at 260dp.
            val size = if (msg.type == "sticker") 160.dp else 260.dp
            // A picture that failed to load offers a retry; a new retry key loads it afresh.
            val retryKey = remember(msg.id) { mutableIntStateOf(0) }
            // failed is keyed on the retry counter, so each retry starts it at false. key()
            // recreates AsyncImage for the new counter, which makes it request the image again.
            val failed = remember(msg.id, retryKey.intValue) { mutableStateOf(false) }
            key(retryKey.intValue) {
                AsyncImage(
                    model = mediaUrl,
                    contentDescription = null,
                    onError = { failed.value = true },
                    modifier = Modifier
                        .widthIn(max = size)
                        .clip(RoundedCornerShape(10.dp))
                        .combinedClickable(
                            onClick = ImageTapAction(selectionMode, onTap, mediaUrl, onImageClick),
                            onLongClick = longPress,
                        ),
                )
            }
            // The retry button appears only after AsyncImage reports an error.
            if (failed.value) TextButton(onClick = StickerMessageImageRetryAction(retryKey)) { Text("Повторить") }
            // Stickers never show a caption.
            if (msg.type != "sticker") caption?.let { text(it) }
        }
        // A video with no resolved URL falls through to the later branches and may end up in the
        // text branch.
        msg.type == "video" && mediaUrl != null -> {
            ChatVideoThumbnail(
                videoUrl = mediaUrl,
                modifier = Modifier.size(240.dp, 180.dp),
                onClick = VideoTapAction(selectionMode, onTap, onVideoClick, mediaUrl),
                onLongClick = VideoLongPressHapticAction(haptic, latestLongPress),
                posterUrl = msg.thumbUrl?.let { com.wellalix.app.ui.components.resolveMediaUrl(it) },
            )
            caption?.let { text(it) }
        }
        msg.type == "video_note" && mediaUrl != null -> {
            // The thumbnail is clipped to a circle. A tap outside selection mode expands it,
            // passing 0L for both numeric arguments.
            ChatVideoThumbnail(
                videoUrl = mediaUrl,
                modifier = Modifier.size(200.dp).clip(CircleShape).semantics { contentDescription = "Видеосообщение" },
                onClick = { if (selectionMode) onTap() else onExpandVideoNote(mediaUrl, 0L, 0L) },
                onLongClick = longPress,
                posterUrl = msg.thumbUrl?.let { com.wellalix.app.ui.components.resolveMediaUrl(it) },
            )
        }
        // This checks the raw mediaUrl, not the resolved one, and the player also gets the raw
        // URL.
        msg.type == "voice" && !msg.mediaUrl.isNullOrBlank() -> {
            // Pressing play on someone else's voice message marks it listened.
            Box(
                Modifier.pointerInput(msg.id, isOwn) {
                    // Waiting in the Initial pass without requiring an unconsumed event lets this
                    // see every press in the box before the player consumes it. So for others'
                    // messages, any touch on the player calls onVoiceListened, and own messages
                    // never do.
                    if (!isOwn) awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        onVoiceListened(msg.id)
                    }
                },
            ) {
                // The known duration is parsed from the body, so the player can show a length
                // before it loads the audio.
                VoiceMessagePlayer(
                    messageId = msg.id,
                    mediaUrl = msg.mediaUrl,
                    textColor = textColor,
                    accent = accent,
                    knownDurationMs = parseVoiceDurationMs(body),
                )
            }
        }
        // This branch is chosen by looksLikeSongMessage from the type, body and URL, not by one
        // type value. It still needs a non-blank URL.
        looksLikeSongMessage(msg.type, body, msg.mediaUrl) && !msg.mediaUrl.isNullOrBlank() -> {
            MusicMessagePlayer(msg.id, msg.mediaUrl, body, textColor, accent)
        }
        // a file downloads by hand (pause, resume, cancel) and opens from the phone once there
        msg.type == "file" && downloadManager != null && !msg.mediaUrl.isNullOrBlank() -> {
            val context = androidx.compose.ui.platform.LocalContext.current
            // The shown file name is the body's first line, or the URL's last path segment when
            // that line is blank. A downloaded file opens through openDownloadedFile with its
            // local path.
            MediaDownloadControls(
                msg.id, msg.mediaUrl, body.substringBefore('\n').ifBlank { msg.mediaUrl.substringAfterLast('/') },
                textColor, accent, downloadManager, onOpen = { path -> openDownloadedFile(context, path) },
            )
            // Any lines after the first are shown as linkified text, and a single-line body shows
            // none.
            body.substringAfter('\n', "").takeIf { it.isNotBlank() }?.let { text(it) }
        }
        // This branch serves files with no download manager or no URL. A tap outside selection
        // mode opens the message's URI through the platform handler.
        msg.type == "file" -> {
            Row(
                Modifier.clickable { if (selectionMode) onTap() else OpenMessageUriAction(msg, uriHandler)() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = accent, modifier = Modifier.size(36.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    body.ifBlank { msg.mediaUrl?.substringAfterLast('/').orEmpty() },
                    color = textColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Save works even in selection mode, because only the row's click checks
                // selectionMode.
                IconButton(onClick = { onSaveMedia(msg.id) }) {
                    Icon(Icons.Filled.Download, contentDescription = "Сохранить", tint = accent)
                }
            }
        }
        msg.type == "poll" -> PollContent(msg, textColor, accent, currentUserId, selectionMode, onVotePoll)
        msg.type == "weather" -> WeatherMessageCard(body, textColor)
        msg.type == "call" -> {
            // A body that doesn't parse gives null, so the icon shows a voice call and every tap
            // goes to onTap.
            val info = CallMessageInfo.parse(body)
            Row(
                Modifier.clickable {
                    if (selectionMode || info == null) onTap() else CallBubbleClickAction(onCallBubbleClick, info, currentUserId)()
                }.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (info?.isVideo == true) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = null, tint = accent)
                Spacer(Modifier.width(8.dp))
                Text(CallMessageParser.preview(body, currentUserId), color = textColor)
            }
        }
        // The body is parsed twice. The !! on the next line holds because the same body has just
        // parsed to non-null in this condition.
        msg.type == "qpay" && QpayMessageParser.parse(body) != null -> {
            val info = QpayMessageParser.parse(body)!!
            QpayMessageCard(
                info, isOwn,
                onPay = QpayPrimaryAction(info, onQpayClaimCheck, msg, onQpayPayRequest, onOpenQpayTab),
                onOpen = QpayPrimarySecondAction(info, isOwn, onQpayClaimCheck, msg, onOpenQpayTab),
                onCancel = onQpayCancelCheck?.let { QpayCancelCheckAction(it, msg) },
            )
        }
        // && binds tighter than ||. So this is a stars_gift message, or any non-text message whose
        // body parses as a stars gift.
        msg.type == "stars_gift" || StarsGiftMessageParser.parse(body) != null && msg.type != "text" -> {
            val info = StarsGiftMessageParser.parse(body)
            // An unparseable body shows an amount of 0, and the title falls back to the parser's
            // preview text.
            Text("⭐ ${info?.amount ?: 0}", color = accent, fontWeight = FontWeight.Bold, fontSize = (22 * textScale).sp)
            Text(info?.title?.ifBlank { null } ?: StarsGiftMessageParser.preview(body, isOwn), color = textColor)
            info?.subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, color = textColor.copy(alpha = 0.7f), fontSize = 13.sp) }
            // Only incoming gifts that aren't registration bonuses offer the stars reply.
            if (!isOwn && info != null && !info.isRegistrationBonus) {
                TextButton(onClick = { onSendStars(msg.id, info.amount) }) { Text("Ответить звёздами") }
            }
        }
        msg.type == "gift" -> {
            // Invalid JSON gives null, and the gift falls back to "🎁" and "Подарок" with no
            // buttons, because giftKey is empty.
            val o = runCatching { JSONObject(body) }.getOrNull()
            val giftKey = o?.optString("giftKey").orEmpty()
            Text(o?.optString("emoji").orEmpty().ifBlank { "🎁" }, fontSize = 48.sp)
            Text(o?.optString("title").orEmpty().ifBlank { "Подарок" }, color = textColor, fontWeight = FontWeight.SemiBold)
            // Reply and refund need an incoming gift with a non-blank key. Both pass the message
            // id and that key.
            if (!isOwn && giftKey.isNotBlank()) {
                Row {
                    TextButton(onClick = { onSendGift(msg.id, giftKey) }) { Text("Подарить в ответ") }
                    TextButton(onClick = { onRefundGift(msg.id, giftKey) }) { Text("Вернуть") }
                }
            }
        }
        // A draft is detected by its type, or by parseApkDraft accepting the body of any message
        // that reached this branch.
        msg.type == "apk_draft" || parseApkDraft(body) != null -> {
            ApkDraftMessageBody(body, textColor, onBuild = onApkDraftOpen, onClear = onApkDraftDiscard)
        }
        // Inside a game message, a shared-game body is checked first, then a room id for the
        // invite, then the plain title with "Игра" as the fallback.
        msg.type == "game" || msg.type == "game_invite" || com.wellalix.app.ui.games.parseGameKind(body) != null -> {
            val o = runCatching { JSONObject(body) }.getOrNull()
            val roomId = o?.optString("roomId").orEmpty()
            when {
                // a shared Playgama game plays in this chat
                com.wellalix.app.ui.games.parsePlaygamaShare(body) != null ->
                    com.wellalix.app.ui.games.PlaygamaShareBubble(body, OpenPlaygamaAction(onOpenPlaygama, msg))
                roomId.isNotBlank() -> durakInvite(roomId)
                else -> Text(o?.optString("title").orEmpty().ifBlank { "Игра" }, color = textColor, fontWeight = FontWeight.SemiBold)
            }
        }
        else -> {
            // Qubi's answer carries its model and stars charge, or the shortfall, as markers in its text
            val short = if (isOwn) null else parseQubiStarsInsufficient(body)
            val model = if (isOwn) null else parseQubiModelAnnotation(body)
            val spend = if (isOwn) null else parseQubiStarsSpend(body)
            // The shortfall card wins. The meta card shows only when there is a model or a spend
            // marker and no shortfall.
            when {
                short != null -> QubiStarsInsufficientCard(short.need, short.have, short.free, RequestStarsSheetAction)
                model != null || spend != null ->
                    QubiAnswerMetaCard(model?.modelId, spend, messageId = msg.id, chatId = msg.chatId, showFeedback = true, art = model?.art)
            }
            // With a shortfall, its own body is shown. With a model or spend marker, the markers
            // are stripped from the model's body or the raw body. Own messages show the body
            // unchanged, because all three parses are skipped for them.
            val shown = short?.body ?: if (model != null || spend != null) stripAllQubiStarsMarkers(model?.body ?: body) else body
            if (shown.isNotBlank()) text(shown)
            if (msg.type == "text") {
                urlRegex.find(body)?.value?.let { url -> LinkPreviewCard(url, textColor, accent, fetchLinkPreview, onLinkClick) }
            }
        }
    }
    // Progress is clamped to 0..100 before dividing. A value of 150 shows a full bar and -5 shows
    // an empty one.
    updateState?.let { st ->
        LinearProgressIndicator(
            progress = { st.progress.coerceIn(0, 100) / 100f },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = accent,
        )
        // The status string is always shown in red under the bar, even when it is empty.
        st.status.let { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) }
    }
    // Each action keeps the order cardActions was built in, all in one row.
    if (cardActions.isNotEmpty()) {
        Row {
            cardActions.forEach { (label, action) -> TextButton(onClick = action) { Text(label) } }
        }
    }
}

/** The preview card under a text message's first link; nothing shows until the server answers. */
@Composable
private fun LinkPreviewCard(
    url: String,
    textColor: Color,
    accent: Color,
    fetchLinkPreview: suspend (String) -> Result<LinkPreviewDto>,
    onLinkClick: (String) -> Unit,
) {
    // The fetch runs again when url changes. A failed result becomes null, so the card never
    // appears for it.
    val preview by produceState<LinkPreviewDto?>(null, url) { value = fetchLinkPreview(url).getOrNull() }
    val p = preview ?: return
    // A preview with neither a title nor a description draws nothing.
    if (p.title.isBlank() && p.description.isBlank()) return
    // A tap opens the preview's own url, or the original link when that url is blank.
    Row(
        Modifier
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = 0.1f))
            .clickable { onLinkClick(p.url.ifBlank { url }) }
            .padding(6.dp),
    ) {
        Box(Modifier.width(3.dp).height(40.dp).background(accent))
        Column(Modifier.padding(start = 6.dp).weight(1f, fill = false)) {
            if (p.title.isNotBlank()) Text(p.title, color = accent, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (p.description.isNotBlank()) Text(p.description, color = textColor, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        // The preview image goes through resolveMediaUrl before loading, so relative paths resolve
        // against the backend.
        p.resolvedImageUrl()?.let {
            AsyncImage(model = com.wellalix.app.ui.components.resolveMediaUrl(it), contentDescription = null, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)))
        }
    }
}

/**
 * Each option matches {"t":"…","v":[…]} with exactly this key order and no whitespace. Group 1 is
 * the raw label, with escapes left undecoded, and group 2 is the text inside the voter brackets.
 */
private val pollOptionRegex = Regex("""\{"t":"((?:[^"\\]|\\.)*)","v":\[([^\]]*)]""")

/** A poll body ({"q":…,"o":[{"t":…,"v":[voter ids]}],…}): question, options with vote counts, a tap votes. */
@Composable
private fun PollContent(
    msg: MessageDto,
    textColor: Color,
    accent: Color,
    currentUserId: Long,
    selectionMode: Boolean,
    onVotePoll: (Long, Int) -> Unit,
) {
    // The question comes from a real JSON parse and falls back to empty. The options come from the
    // regex and are cached per body.
    val question = runCatching { JSONObject(msg.body).optString("q") }.getOrNull().orEmpty()
    val options = remember(msg.body) { pollOptionRegex.findAll(msg.body).map(pollOptionParser).toList() }
    // The total is at least 1, so a poll with no votes draws empty bars instead of dividing by
    // zero. With 3 and 1 votes the total is 4, and the bars are 0.75 and 0.25.
    val total = options.sumOf { it.second.size }.coerceAtLeast(1)
    // The index passed to vote is the option's position among the regex matches.
    val vote = VotePollAction(onVotePoll, msg)
    Text(question, color = textColor, fontWeight = FontWeight.SemiBold)
    options.forEachIndexed { index, (label, voters) ->
        val mine = currentUserId in voters
        // Voting is off in selection mode, where a tap on an option does nothing.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clickable(enabled = !selectionMode) { vote(index) },
        ) {
            Row {
                // A check mark is added when the current user's id is among the option's voters.
                Text((if (mine) "✓ " else "") + label, color = textColor, modifier = Modifier.weight(1f))
                Text("${voters.size}", color = textColor.copy(alpha = 0.7f))
            }
            LinearProgressIndicator(
                progress = { voters.size.toFloat() / total },
                modifier = Modifier.fillMaxWidth(),
                color = accent,
            )
        }
    }
}
