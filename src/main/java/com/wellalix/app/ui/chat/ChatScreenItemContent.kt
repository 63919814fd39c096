/*
 * Renders one row of the chat message list and turns the chat screen's shared state into the
 * values and callbacks that a single MessageBubble needs. The list calls invoke with a row index.
 * It reads the message and its neighbours, decides on the date chip, avatar and sender name, and
 * works out the pending, failed, selected and highlighted flags. It then builds one handler for
 * each action the bubble offers. Every handler writes back into the MutableState objects passed to
 * the constructor, or starts a coroutine on the shared scope that calls the view model and reports
 * any returned message in the snackbar. Many handlers are null when they do not apply, so the
 * bubble can hide the matching control.
 */
package com.wellalix.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.platform.LocalUriHandler
import android.view.ViewConfiguration
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.wellalix.app.call.CallManager
import com.wellalix.app.ui.qpay.QpayDeepLink
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.MessageCommentPreviewDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.collectAlbumAt
import com.wellalix.app.ui.components.isAlbumContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds references to state owned by the chat screen, not copies of it. All reads go through
 * .value at composition or call time, and all writes land in the screen's own State objects. The
 * class keeps no state of its own apart from the lambdas it remembers.
 */
class ChatScreenItemContent(
    private val items: List<MessageDto>,
    private val effectiveIsChannel: Boolean,
    private val isGroup: Boolean,
    private val reactionBurstSeen: MutableSet<Long>,
    private val context: Context,
    private val title: String,
    private val headerTitle: String,
    private val isDark: Boolean,
    private val chatBubbleOut: Color,
    private val chatBubbleIn: Color,
    private val accent: Color,
    private val chatId: Long,
    private val onBack: () -> Unit,
    private val messages: State<List<MessageDto>>,
    private val currentUserId: State<Long>,
    private val updateDownload: State<ChatViewModel.UpdateDownloadState?>,
    private val lastAutoReactionBurstAt: MutableLongState,
    private val reactionBursts: MutableState<List<ReactionBurstEvent>>,
    private val byId: Map<Long, MessageDto>,
    private val appearance: State<ChatAppearancePrefs>,
    private val translationsById: MutableState<Map<Long, String>>,
    private val peerAvatarUrl: State<String?>,
    private val peerName: State<String?>,
    private val pendingIds: State<Set<Long>>,
    private val failedIds: State<Set<Long>>,
    private val uploadProgress: State<ChatViewModel.UploadProgress?>,
    private val highlightMessageId: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val readersForMessage: MutableState<Long?>,
    private val readersList: MutableState<List<UserDto>>,
    private val readersLoading: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val editingMessageId: MutableState<Long?>,
    private val selectedForAction: MutableState<MessageDto?>,
    private val replyingTo: MutableState<MessageDto?>,
    private val notifyScrollTarget: MutableState<Long?>,
    private val snackbarHostState: SnackbarHostState,
    private val onOpenChat: (Long, String, String) -> Unit,
    private val commentPreviews: State<Map<Long, MessageCommentPreviewDto>>,
    private val commentsForMessageId: MutableState<Long?>,
    private val selectArmUntilMs: MutableLongState,
    private val showEmoji: MutableState<Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
    private val fullscreenSaveMessageId: MutableState<Long?>,
    private val lastOpenMediaAt: MutableLongState,
    private val fullscreenAlbum: MutableState<Triple<List<com.wellalix.app.ui.components.AlbumMediaItem>, Int, Boolean>?>,
    private val fullscreenVideo: MutableState<Triple<String, String, Boolean>?>,
    private val fullscreenImage: MutableState<Triple<String, String, Boolean>?>,
    private val fullscreenVideoNote: MutableState<Triple<String, Long, String?>?>,
    private val durakTable: MutableState<kotlinx.serialization.json.JsonObject?>,
    private val durakDismissedRoom: MutableState<String?>,
    private val playgamaLaunch: MutableState<com.wellalix.app.ui.games.PlaygamaLaunch?>,
    private val manuallyLoadedMedia: MutableState<Set<Long>>,
    private val channelJoinKey: MutableState<String?>,
    private val channelJoinPreview: MutableState<ChannelPreviewDto?>,
    private val callManager: CallManager,
    private val callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val peerUserId: State<Long?>,
    private val peerAvatarFrame: State<String?>,
    private val peerNamePlate: State<String?>,
    private val peerNameColor: State<String?>,
    private val pendingCallVideo: MutableState<Boolean?>,
    private val pendingCallCalleeId: MutableState<Long?>,
    private val pendingCallCalleeName: MutableState<String?>,
    private val starsGiftBurstKind: MutableState<ChatBurstKind?>,
    private val starsGiftBurstMode: MutableState<StarsGiftBurstMode>,
    private val starsGiftBurstAmount: MutableIntState,
    private val starsGiftBurstToken: MutableLongState,
) {
    // Called from the list's itemContent lambda (a class can't implement a composable extension function type).
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The message comes from items, but album grouping, neighbours and later lookups read
        // messages.value. Index is therefore taken to point at the same message in both lists.
        val m = items[index]
        // later items of an album are drawn by the bubble of the album's first item
        if (isAlbumContinuation(messages.value, index)) return
        // Gives the whole album when index is the start of one, otherwise null. An album is then
        // handled as a single row whose ids are the item ids.
        val album = collectAlbumAt(messages.value, index)
        val prev = messages.value.getOrNull(index - 1)
        // The next row skips past the album: if index 5 starts a three-item album, next is
        // messages[8]; for a plain message it is messages[6].
        val next = if (album != null) {
            messages.value.getOrNull(index + album.size)
        } else {
            messages.value.getOrNull(index + 1)
        }
        // A date chip goes above the first row and above any row whose day differs from the
        // previous row's, so each day in the list opens with one chip.
        if (prev == null || messageDayKey(prev.createdAt) != messageDayKey(m.createdAt)) {
            DateChip(formatMsgDay(m.createdAt))
        }
        // Compared with the current user id as it is at composition, so rows recompose as ours
        // once that value arrives.
        val own = m.senderId == currentUserId.value
        // A run from one sender is broken by a day change as well as by another sender, so the
        // first message after a date chip counts as a new run.
        val sameSenderAsPrev = prev != null && prev.senderId == m.senderId &&
            messageDayKey(prev.createdAt) == messageDayKey(m.createdAt)
        val sameSenderAsNext = next != null && next.senderId == m.senderId &&
            messageDayKey(next.createdAt) == messageDayKey(m.createdAt)
        val channel = effectiveIsChannel
        // avatar only on the last bubble of a run from one sender, sender name only on the first
        val showAvatar = !channel && !own && !sameSenderAsNext
        // For three consecutive incoming messages from one sender on the same day in a group, the
        // name shows on the first and the avatar on the third. Own messages and channel posts show
        // neither.
        val showSenderName = isGroup && !channel && !own && !sameSenderAsPrev
        // A download state belongs to one message at a time; rows for other messages get null and
        // are treated as not downloading.
        val updateState = updateDownload.value?.takeIf { it.messageId == m.id }
        val isIncomingMedia = !own && m.type in setOf("image", "video", "video_note", "voice", "file", "gif")
        val first = m.reactions.firstOrNull()
        val currentEmoji = first?.emoji?.trim().orEmpty()
        // Seen is checked in the in-memory set first and then in the persistent store, so a burst
        // plays at most once per message across recompositions and restarts.
        val hasSeen = m.id in reactionBurstSeen || ReactionBurstSeenStore.has(context, m.id)
        // The effect is keyed on id and emoji, so a new first emoji on an already seen message
        // does not restart it: the set and store are marked on the first run.
        if (currentEmoji.isNotEmpty() && !hasSeen) {
            LaunchedEffect(m.id, currentEmoji) {
                reactionBurstSeen.add(m.id)
                ReactionBurstSeenStore.mark(context, m.id)
                lastAutoReactionBurstAt.longValue = System.currentTimeMillis()
                reactionBursts.value = reactionBursts.value + ReactionBurstEvent(emoji = currentEmoji)
            }
        } else if (currentEmoji.isNotEmpty() && m.id !in reactionBurstSeen) {
            // A message seen only in the persistent store is copied into the in-memory set without
            // a burst, so later compositions are answered by the set alone.
            reactionBurstSeen.add(m.id)
        }
        // Null when the message is not a reply, or when the replied message is not in byId (for
        // example not loaded yet).
        val replyTarget: MessageDto? = m.replyToId?.let { rid -> byId[rid] }
        val textScale = appearance.value.textScale
        val bubbleRadiusDp = appearance.value.bubbleRadiusDp
        val translatedText = translationsById.value[m.id]
        val peerAvatar = if (!isGroup) peerAvatarUrl.value else null
        // Only one-to-one chats get a peer name: the peer's name if it is not blank, else the chat
        // title. In groups this is null.
        val peerDisplayName = if (!isGroup) peerName.value?.takeIf { it.isNotBlank() } ?: title else null
        // For an album, any single item still sending or failed marks the whole bubble.
        val isPending = m.id in pendingIds.value || album?.any { it.id in pendingIds.value } == true
        val sendFailed = m.id in failedIds.value || album?.any { it.id in failedIds.value } == true
        // Upload progress is tracked for one message id. The bubble uses it when it matches this
        // message or, for an album, the first album item it matches.
        val progress = uploadProgress.value?.takeIf { it.messageId == m.id }?.progress
            ?: album?.firstNotNullOfOrNull { item ->
                uploadProgress.value?.takeIf { it.messageId == item.id }?.progress
            }
        val currentUser = currentUserId.value
        // The highlight set by a reply jump or search lights the whole album if it targets any of
        // its items.
        val highlighted = m.id == highlightMessageId.value ||
            album?.any { it.id == highlightMessageId.value } == true
        // A readers list exists only for own messages in groups or channels; one-to-one chats and
        // others' messages get null, which hides the control.
        val onOpenReaders: (() -> Unit)? = if ((!isGroup && !effectiveIsChannel) || !own) null else {
            {
                readersForMessage.value = m.id
                readersList.value = emptyList()
                readersLoading.value = true
                scope.launch {
                    val loaded = viewModel.loadReaders(m.id)
                    // A later open for another message changes readersForMessage, so a late result
                    // for an earlier one is dropped instead of replacing the newer list. The
                    // loading flag is then left to the newer request.
                    if (readersForMessage.value == m.id) {
                        readersList.value = loaded
                        readersLoading.value = false
                    }
                }
            }
        }
        // Channel posts are titled with the header title, falling back to the sender's display
        // name, which may itself be null.
        val channelTitle = if (effectiveIsChannel) {
            headerTitle.takeIf { it.isNotBlank() } ?: m.sender?.displayName
        } else {
            null
        }
        val inSelectMode = selectMode.value
        // an album counts as selected only when every item of it is selected
        val isSelected = if (album != null) {
            // Selecting from a partly selected album adds the rest: with album ids {2,3} and
            // selection {1,2}, isSelected is false.
            album.all { it.id in selectedIds.value }
        } else {
            m.id in selectedIds.value
        }
        // The album's selected item ids, passed on so the bubble can mark single tiles; empty for
        // plain messages.
        val selectedInAlbum: Set<Long> = album
            ?.mapNotNull { item -> item.id.takeIf { it in selectedIds.value } }
            ?.toSet()
            ?: emptySet()
        // No swipe-to-reply in select mode or while the message is still sending. Clearing the
        // edit and the action target first keeps the composer in a single mode.
        val onSwipeReply: (() -> Unit)? = if (!selectMode.value && m.id !in pendingIds.value) {
            {
                editingMessageId.value = null
                selectedForAction.value = null
                replyingTo.value = m
            }
        } else null
        // Remembered per reply id so the same lambda is reused across recompositions. The clicked
        // id is ignored: the scroll always targets this message's reply id.
        val onReplyClick: ((Long) -> Unit)? = m.replyToId?.let { replyId ->
            remember(notifyScrollTarget, replyId) {
                { _: Long -> notifyScrollTarget.value = replyId }
            }
        }
        // The download button is offered only while this update message has no download state;
        // once one exists, the pause, resume and cancel handlers below take over.
        val onUpdateDownload: (() -> Unit)? = if (m.type == "update" && updateState == null) {
            {
                scope.launch {
                    viewModel.startUpdateDownload(context, m)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        } else null
        // A promo needs media to open; without a mediaUrl no handler is passed.
        val onPromo: (() -> Unit)? = if (m.type == "promo" && !m.mediaUrl.isNullOrBlank()) {
            {
                scope.launch {
                    viewModel.openPromo(m, onOpenChat)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        } else null
        // A canary card is recognised either by its type or by a body that parses as one, so a
        // message of another type whose body parses still gets the buttons.
        val onPwaCanaryInstall: (() -> Unit)? = if (m.type == "pwa_canary" || parsePwaCanary(m.body) != null) {
            {
                scope.launch {
                    viewModel.installPwaCanary(m)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        } else null
        val onPwaCanaryOpen: (() -> Unit)? = if (m.type == "pwa_canary" || parsePwaCanary(m.body) != null) {
            {
                scope.launch {
                    viewModel.openPwaCanary(m)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        } else null
        val onApkCanaryInstall: (() -> Unit)? = if (m.type == "apk_canary" || parseApkCanary(m.body) != null) {
            {
                scope.launch {
                    viewModel.installApkCanary(m)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        } else null
        val onApkCanaryOpen: (() -> Unit)? = if (m.type == "apk_canary" || parseApkCanary(m.body) != null) {
            {
                scope.launch {
                    viewModel.openApkCanary(m)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        } else null
        // the draft card's "Создать APK" builds it (POST apk/draft/build), "Очистить" clears it
        val onApkDraftOpen: (() -> Unit)? = if (m.type == "apk_draft" || parseApkDraft(m.body) != null) {
            // Parsed from the body on each composition, like the canary checks, so the draft
            // buttons appear whenever the body parses.
            BuildApkDraftAction(viewModel, m, scope, snackbarHostState)
        } else null
        val onApkDraftDiscard: (() -> Unit)? = if (m.type == "apk_draft" || parseApkDraft(m.body) != null) {
            ClearApkDraftAction(viewModel, m, scope, snackbarHostState)
        } else null
        // a test build's card is approved or rejected by the release team (POST apk|pwa/canary/{id}/approve|reject)
        val isApkCanary = m.type == "apk_canary" || parseApkCanary(m.body) != null
        // When a body would parse as both kinds, the APK branch in the two whens below wins.
        val isPwaCanary = m.type == "pwa_canary" || parsePwaCanary(m.body) != null
        // Null when the message is neither kind of canary, which leaves the approve and reject
        // buttons out.
        val onCanaryApprove: (() -> Unit)? = when {
            isApkCanary -> ApproveApkCanaryAction(viewModel, m, scope, snackbarHostState)
            isPwaCanary -> ApprovePwaCanaryAction(viewModel, m, scope, snackbarHostState)
            else -> null
        }
        val onCanaryReject: (() -> Unit)? = when {
            isApkCanary -> RejectApkCanaryAction(viewModel, m, scope, snackbarHostState)
            isPwaCanary -> RejectPwaCanaryAction(viewModel, m, scope, snackbarHostState)
            else -> null
        }
        // Pause and resume are mutually exclusive: a status beginning with "Пауза" counts as
        // paused and gets only resume. Any other status, for example a percentage, gets only
        // pause.
        val onUpdatePause: (() -> Unit)? =
            if (m.type == "update" && updateState != null && !updateState.status.startsWith("Пауза")) {
                { viewModel.pauseUpdateDownload(context) }
            } else null
        val onUpdateResume: (() -> Unit)? =
            if (m.type == "update" && updateState != null && updateState.status.startsWith("Пауза")) {
                { viewModel.resumeUpdateDownload(context, m.id) }
            } else null
        // Cancel is offered in both the paused and the running state, as long as a download for
        // this message exists.
        val onUpdateCancel: (() -> Unit)? = if (m.type == "update" && updateState != null) {
            { viewModel.cancelUpdateDownload(context) }
        } else null
        // Channels show a comments button on each post except in select mode; the count falls back
        // to 0 when no preview is loaded.
        val commentsContent: (@Composable ColumnScope.() -> Unit)? =
            if (effectiveIsChannel && !selectMode.value) {
                {
                    // comments of an album hang on its last item
                    val targetId = (album?.lastOrNull() ?: m).id
                    ChannelCommentsButton(
                        count = commentPreviews.value[targetId]?.commentCount ?: 0,
                        onClick = {
                            commentsForMessageId.value = targetId
                            viewModel.loadComments(targetId)
                        },
                    )
                }
            } else null
        // A tap toggles selection in select mode. Outside it, a tap retries a failed send, and
        // otherwise opens the action menu for messages that have been sent and are not channel
        // posts.
        val onTap: () -> Unit = {
            val ids = (album ?: listOf(m)).map { it.id }
            if (selectMode.value) {
                // Taps before selectArmUntilMs are ignored, so the release of the long press that
                // started select mode does not undo its first selection.
                if (System.currentTimeMillis() >= selectArmUntilMs.longValue) {
                    // Toggles the whole album at once: with selection {1,2} and ids {2,3}, not all
                    // are in, so the result is {1,2,3}; a second tap removes both, leaving {1}.
                    val updated = if (ids.all { it in selectedIds.value }) {
                        selectedIds.value - ids.toSet()
                    } else {
                        selectedIds.value + ids
                    }
                    selectedIds.value = updated
                    // Deselecting the last item leaves select mode, so an empty selection never
                    // stays on screen.
                    if (updated.isEmpty()) selectMode.value = false
                }
            } else if (m.id in failedIds.value) {
                // The returned text, if any, is the failure message shown to the user.
                scope.launch {
                    viewModel.retrySend(m.id)?.let { snackbarHostState.showSnackbar(it) }
                }
            } else if (m.id !in pendingIds.value && !effectiveIsChannel) {
                // Channel posts and sending messages open no menu on tap; in channels, long press
                // is the way to reach it.
                selectedForAction.value = m
            }
        }
        // Same selection toggle as onTap. Outside select mode, a long press opens the action menu
        // and closes the emoji panel and attach menu, so only one overlay is shown.
        val onLongTap: () -> Unit = {
            val ids = (album ?: listOf(m)).map { it.id }
            if (selectMode.value) {
                if (System.currentTimeMillis() >= selectArmUntilMs.longValue) {
                    val updated = if (ids.all { it in selectedIds.value }) {
                        selectedIds.value - ids.toSet()
                    } else {
                        selectedIds.value + ids
                    }
                    selectedIds.value = updated
                    if (updated.isEmpty()) selectMode.value = false
                }
            } else if (m.id !in pendingIds.value) {
                showEmoji.value = false
                showAttachMenu.value = false
                selectedForAction.value = m
            } else if (m.id in failedIds.value) {
                // Reached only for a message that is in pendingIds as well as failedIds, since any
                // non-pending message already took the branch above.
                scope.launch {
                    viewModel.retrySend(m.id)?.let { snackbarHostState.showSnackbar(it) }
                }
            }
        }
        val onQuickReaction: () -> Unit = {
            if (!selectMode.value && m.id !in pendingIds.value) {
                // Uses the latest copy from the list, falling back to the captured one, so the
                // toggle sees current reactions.
                val current = messages.value.firstOrNull { it.id == m.id } ?: m
                // Marking the burst as seen before toggling stops the auto-burst at the top from
                // replaying the user's own reaction.
                reactionBurstSeen.add(m.id)
                ReactionBurstSeenStore.mark(context, m.id)
                viewModel.toggleQuickReaction(current)?.let { emoji ->
                    reactionBursts.value = reactionBursts.value + ReactionBurstEvent(emoji = emoji)
                }
            }
        }
        // Ignored in select mode. A burst plays only when the emoji was not already set by me,
        // since picking it again removes it.
        val onReactionSelect: (String) -> Unit = { emoji ->
            if (!selectMode.value) {
                val current = messages.value.firstOrNull { it.id == m.id } ?: m
                // picking an emoji I already set toggles it off, which shows no burst
                val wasSet = current.reactions.any { it.emoji.trim() == emoji.trim() && it.reactedByMe }
                reactionBurstSeen.add(m.id)
                ReactionBurstSeenStore.mark(context, m.id)
                viewModel.toggleReaction(current.id, emoji)
                if (!wasSet) {
                    reactionBursts.value = reactionBursts.value + ReactionBurstEvent(emoji = emoji)
                }
            }
        }
        // A tapped photo or video opens full screen; a peer's view-once item is opened on
        // the server first, which hands out its media.
        val onOpenImage: (String) -> Unit = if (m.isViewOnce && !own) { _ ->
            openViewOnceMedia(scope, viewModel, snackbarHostState, m) { opened, url ->
                openChatMediaGallery(fullscreenSaveMessageId, lastOpenMediaAt, messages, fullscreenAlbum, fullscreenVideo, fullscreenImage, opened, url)
            }
        } else {
            // In the normal path, the tapped URL takes precedence over the message's own media
            // when the viewer opens.
            OpenMediaUrlFirst(m, fullscreenSaveMessageId, lastOpenMediaAt, messages, fullscreenAlbum, fullscreenVideo, fullscreenImage)
        }
        // A peer's view-once item uses the same server-side opening for video as for images.
        val onOpenVideo: (String) -> Unit = if (m.isViewOnce && !own) onOpenImage else {
            OpenMediaUrlSecond(m, fullscreenSaveMessageId, lastOpenMediaAt, messages, fullscreenAlbum, fullscreenVideo, fullscreenImage)
        }
        // The start and duration arguments are dropped. The note always opens from 0 with the
        // resolved thumbnail URL, and the lambda is remembered until thumbUrl changes.
        val onOpenVideoNote = remember(m.thumbUrl) {
            { url: String, _: Long, _: Long -> VideoNoteAction(fullscreenVideoNote)(url, 0L, m.thumbUrl?.let { com.wellalix.app.ui.components.resolveMediaUrl(it) }) }
        }
        // Remembered once. It reads selectedIds and selectArmUntilMs at call time, so it always
        // acts on current values; it toggles a single album tile by id.
        val onSelectTap = remember {
            { id: Long ->
                if (System.currentTimeMillis() >= selectArmUntilMs.longValue) {
                    val updated = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
                    selectedIds.value = updated
                    if (updated.isEmpty()) selectMode.value = false
                }
            }
        }
        // A long press on a tile restarts selection with just that tile, closing the action
        // target, emoji panel and attach menu first.
        val onSelectLongTap = remember {
            { id: Long ->
                selectedForAction.value = null
                showEmoji.value = false
                showAttachMenu.value = false
                // Replaces any previous selection instead of adding to it.
                selectedIds.value = setOf(id)
                selectMode.value = true
                // the release of the same long press must not toggle the selection again
                selectArmUntilMs.longValue = System.currentTimeMillis() + ViewConfiguration.getLongPressTimeout()
            }
        }
        // Votes pass straight to the view model, which receives the message id and the option
        // index.
        val onPollVote: (Long, Int) -> Unit = { messageId, option -> viewModel.votePoll(messageId, option) }
        // Keyed on chatId so a launch without a chat falls back to the current one.
        val onOpenPlaygama = remember(chatId) { PlaygamaLaunchUpdateLambda(chatId, playgamaLaunch) }
        // The invite card for a game room is a composable slot built per room id; the bubble
        // decides where to show it.
        val durakInvite: @Composable (String) -> Unit = { roomId ->
            ChatDurakInvite(roomId, m, viewModel, durakTable, durakDismissedRoom, scope, context, snackbarHostState, onOpenPlaygama)
        }
        val onVoiceListened: (Long) -> Unit = { messageId -> viewModel.markVoiceListened(messageId) }
        // Saving runs off the composition on the shared scope; a returned message is shown in the
        // snackbar.
        val onSaveMedia: (Long) -> Unit = { messageId ->
            scope.launch {
                viewModel.saveMediaToGallery(context, messageId)?.let { snackbarHostState.showSnackbar(it) }
            }
        }
        val isChannel = effectiveIsChannel
        // Adds this id to the set of messages whose media the user chose to load; the set only
        // grows here.
        val onManualLoadMedia: () -> Unit = {
            manuallyLoadedMedia.value = manuallyLoadedMedia.value + m.id
        }
        // The key is set before the preview loads; a channel I'm in opens at once, else its
        // preview offers to join (ChatToolsHost's join sheet).
        val onOpenChannelJoin: (String) -> Unit = { key ->
            channelJoinKey.value = key
            scope.launch { ChannelInviteJoinAction(viewModel, key, onOpenChat, channelJoinPreview, snackbarHostState)(this) }
        }
        // YouTube share links open in the app's player, other links through the system; when no
        // app handles the URI, the error goes to a snackbar.
        val urlHandler = BubbleUrlHandler(context, LocalUriHandler.current)
        // Any exception from opening the URL is caught and shown in the snackbar, or shown as an
        // empty text when it carries no message.
        val onOpenLink: (String) -> Unit = { url ->
            runCatching { urlHandler(url) }.onFailure { e ->
                scope.launch { snackbarHostState.showSnackbar(e.message.orEmpty()) }
            }
        }
        // a tapped @name opens its chat, or the join preview of a channel I'm not in
        val onOpenMention: (String) -> Unit =
            MentionOpener(viewModel, onOpenChat, channelJoinKey, channelJoinPreview, scope, snackbarHostState)
        val onCall: (Long, Boolean) -> Unit = { calleeId, video ->
            val calleeName = peerName.value?.takeIf { it.isNotBlank() } ?: title
            val needed = if (video) {
                // A video call needs both microphone and camera; a voice call only the microphone.
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            } else {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            }
            if (needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                // Starts at once when every needed permission is already granted. The peer's user
                // id takes precedence over the id passed by the bubble.
                callManager.startCall(
                    chatId,
                    peerUserId.value ?: calleeId,
                    calleeName,
                    video,
                    peerAvatarUrl.value,
                    peerAvatarFrame.value,
                    peerNamePlate.value,
                    peerNameColor.value,
                )
            } else {
                // the call starts once the permission result arrives
                pendingCallVideo.value = video
                // Stored so the permission result handler can start the same call; this path keeps
                // the passed calleeId, not peerUserId.
                pendingCallCalleeId.value = calleeId
                pendingCallCalleeName.value = calleeName
                callPermissions.launch(needed)
            }
        }
        // Remembered per onBack so the bubble gets a stable lambda until the screen's back handler
        // changes.
        val onBackClick = remember(onBack) { { onBack() } }
        // The arguments are positional up to the named ones at the end, so their order must match
        // MessageBubble's parameter list exactly.
        MessageBubble(
            m,
            album,
            replyTarget,
            own,
            isGroup,
            isDark,
            chatBubbleOut,
            chatBubbleIn,
            accent,
            onTap,
            onLongTap,
            onQuickReaction,
            onReactionSelect,
            inSelectMode,
            isSelected,
            onOpenImage,
            onOpenVideo,
            onOpenVideoNote,
            AlbumItemOpenAction(album, m, messages, fullscreenSaveMessageId, lastOpenMediaAt, fullscreenAlbum, fullscreenVideo, fullscreenImage),
            onSelectTap,
            onSelectLongTap,
            selectedInAlbum,
            updateState,
            onUpdateDownload,
            onPromo,
            onPwaCanaryInstall,
            onPwaCanaryOpen,
            onApkCanaryInstall,
            onApkCanaryOpen,
            onApkDraftOpen,
            onApkDraftDiscard,
            onUpdatePause,
            onUpdateResume,
            onUpdateCancel,
            isPending,
            sendFailed,
            progress,
            textScale,
            bubbleRadiusDp,
            showAvatar,
            showSenderName,
            peerAvatar,
            peerDisplayName,
            currentUser,
            onPollVote,
            durakInvite,
            onOpenPlaygama,
            onVoiceListened,
            onSaveMedia,
            onOpenReaders,
            isChannel,
            channelTitle,
            false,
            true,
            onManualLoadMedia,
            { com.wellalix.app.ui.components.resolveMediaUrl(it) },
            LinkPreviewFetcher(viewModel),
            onOpenChannelJoin,
            onOpenLink,
            onOpenMention,
            highlighted,
            onCall,
            onBackClick,
            { messageId, amount ->
                scope.launch {
                    // A stars send that throws goes to onFailure and shows its message; only
                    // success triggers the burst.
                    runCatching { viewModel.sendStars(messageId, amount) }
                        .onSuccess { burst ->
                            starsGiftBurstKind.value = burst.kind
                            starsGiftBurstMode.value = burst.mode
                            starsGiftBurstAmount.intValue = amount
                            // The amount shown is the one the user sent. Setting the token to the
                            // current time last gives it a new value on each success, marking a
                            // fresh burst after kind, mode and amount are in place.
                            starsGiftBurstToken.longValue = System.currentTimeMillis()
                        }
                        .onFailure { e -> snackbarHostState.showSnackbar(e.message.orEmpty()) }
                }
            },
            { messageId, giftId ->
                scope.launch {
                    // Same flow as the stars send, except the burst amount comes from the result
                    // of sending the gift.
                    runCatching { viewModel.sendGift(messageId, giftId) }
                        .onSuccess { burst ->
                            starsGiftBurstKind.value = burst.kind
                            starsGiftBurstMode.value = burst.mode
                            // Kind, mode and amount are all written before the token, so the burst
                            // state is complete when the token changes.
                            starsGiftBurstAmount.intValue = burst.amount
                            starsGiftBurstToken.longValue = System.currentTimeMillis()
                        }
                        .onFailure { e -> snackbarHostState.showSnackbar(e.message.orEmpty()) }
                }
            },
            { messageId, giftId ->
                scope.launch {
                    // A refund sets no burst; only a failure is reported.
                    runCatching { viewModel.refundGift(messageId, giftId) }
                        .onFailure { e -> snackbarHostState.showSnackbar(e.message.orEmpty()) }
                }
            },
            onSwipeReply,
            onReplyClick,
            translatedText,
            commentsContent,
            onQpayPayRequest = QpayPayAction(
                viewModel, scope, snackbarHostState, starsGiftBurstKind, starsGiftBurstMode, starsGiftBurstAmount, starsGiftBurstToken,
            ),
            onQpayClaimCheck = QpayClaimAction(
                viewModel, scope, snackbarHostState, starsGiftBurstKind, starsGiftBurstMode, starsGiftBurstAmount, starsGiftBurstToken,
            ),
            // the wallet opens in the main shell's QPay tab, which takes the deep link the card left
            onOpenQpayTab = { QpayDeepLink.openTabRequested = true },
            onQpayCancelCheck = QpayCancelAction(viewModel, scope, snackbarHostState),
            downloadManager = viewModel.downloadManager,
            onCanaryApprove = onCanaryApprove,
            onCanaryReject = onCanaryReject,
        )
    }
}
