/*
 * Fills the chat screen's lazy message list by adding up to three kinds of items to a
 * LazyListScope, in this order: a spinner while older messages load, one row per message, and a
 * trailing "thinking" bubble when a wait kind is set. The class keeps the screen's state holders
 * and callbacks from its constructor. Almost all of them are passed unchanged into one
 * ChatScreenItemContent, which draws every message row. Only loadingOlder, qubiWaitKind and
 * qubiStarsQuote are used here and nowhere else. Because it implements (LazyListScope) -> Unit, an
 * instance can be passed wherever list content is expected.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.MessageCommentPreviewDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.games.PlaygamaLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Holds the chat screen's shared state holders, flags and callbacks so they can be handed on
 * together. MutableState fields are written by the row content, not here. This class only reads
 * loadingOlder, messages, qubiStarsQuote and appearance, and reads each at the moment its code
 * runs.
 */
internal class ChatLazyListContent(
    private val qubiWaitKind: String?,
    private val loadingOlder: State<Boolean>,
    private val messages: State<List<MessageDto>>,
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
    private val currentUserId: State<Long>,
    private val updateDownload:
        State<ChatViewModel.UpdateDownloadState?>,
    private val lastAutoReactionBurstAt:
        MutableLongState,
    private val reactionBursts:
        MutableState<List<ReactionBurstEvent>>,
    private val byId: Map<Long, MessageDto>,
    private val appearance: State<ChatAppearancePrefs>,
    private val translationsById:
        MutableState<Map<Long, String>>,
    private val peerAvatarUrl: State<String?>,
    private val peerName: State<String?>,
    private val pendingIds: State<Set<Long>>,
    private val failedIds: State<Set<Long>>,
    private val uploadProgress:
        State<ChatViewModel.UploadProgress?>,
    private val highlightMessageId: MutableState<Long?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val readersForMessage:
        MutableState<Long?>,
    private val readersList:
        MutableState<List<UserDto>>,
    private val readersLoading:
        MutableState<Boolean>,
    private val viewModel: ChatViewModel,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val editingMessageId:
        MutableState<Long?>,
    private val selectedForAction:
        MutableState<MessageDto?>,
    private val replyingTo: MutableState<MessageDto?>,
    private val notifyScrollTarget:
        MutableState<Long?>,
    private val snackbarHostState: SnackbarHostState,
    private val onOpenChat: (Long, String, String) -> Unit,
    private val commentPreviews:
        State<Map<Long, MessageCommentPreviewDto>>,
    private val commentsForMessageId:
        MutableState<Long?>,
    private val selectArmUntilMs:
        MutableLongState,
    private val showEmoji: MutableState<Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
    private val fullscreenSaveMessageId:
        MutableState<Long?>,
    private val lastOpenMediaAt: MutableLongState,
    private val fullscreenAlbum: MutableState<Triple<List<com.wellalix.app.ui.components.AlbumMediaItem>, Int, Boolean>?>,
    private val fullscreenVideo: MutableState<Triple<String, String, Boolean>?>,
    private val fullscreenImage: MutableState<Triple<String, String, Boolean>?>,
    private val fullscreenVideoNote: MutableState<Triple<String, Long, String?>?>,
    private val durakTable: MutableState<JsonObject?>,
    private val durakDismissedRoom:
        MutableState<String?>,
    private val playgamaLaunch:
        MutableState<PlaygamaLaunch?>,
    private val manuallyLoadedMedia:
        MutableState<Set<Long>>,
    private val channelJoinKey:
        MutableState<String?>,
    private val channelJoinPreview:
        MutableState<ChannelPreviewDto?>,
    private val callManager: CallManager,
    private val callPermissions:
        ManagedActivityResultLauncher<
            Array<String>,
            Map<String, Boolean>
            >,
    private val peerUserId: State<Long?>,
    private val peerAvatarFrame: State<String?>,
    private val peerNamePlate: State<String?>,
    private val peerNameColor: State<String?>,
    private val pendingCallVideo: MutableState<Boolean?>,
    private val pendingCallCalleeId:
        MutableState<Long?>,
    private val pendingCallCalleeName:
        MutableState<String?>,
    private val starsGiftBurstKind:
        MutableState<ChatBurstKind?>,
    private val starsGiftBurstMode:
        MutableState<StarsGiftBurstMode>,
    private val starsGiftBurstAmount:
        MutableIntState,
    private val starsGiftBurstToken:
        MutableLongState,
    private val qubiStarsQuote: State<ChatViewModel.QubiStarsQuote?>,
) : (LazyListScope) -> Unit {
    // Builds the item list from the current state values. Calling it again rebuilds the items from
    // whatever those states hold then.
    override operator fun invoke(lc: LazyListScope){
            // The spinner item is only added while an older page is loading. Since it is added
            // first, it sits before the oldest message in list order.
            if (loadingOlder.value) {
                // Lazy list keys must be unique across the whole list, so this fixed string must
                // never equal a key that MessageIdSelector produces.
                lc.item(key = "loading_older") {
                    // A full-width box with 12dp of vertical padding gives the 28dp indicator room
                    // and keeps it centred whatever the list width.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(
                                    vertical = 12.dp
                                ),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
            // The list is read once and this one snapshot is used for the count, the key and
            // contentType lambdas, and the rows. That keeps every index in range even if
            // messages.value changes before the lambdas run: with a size of 3, idx is only ever 0
            // to 2.
            val currentList = messages.value
            // One row renderer is built per invoke and shared by every row. It gets the snapshot
            // as items and also the live messages state, so row code can read either one.
            val rowContent = ChatScreenItemContent(
                items = currentList,
                effectiveIsChannel = effectiveIsChannel,
                isGroup = isGroup,
                reactionBurstSeen = reactionBurstSeen,
                context = context,
                title = title,
                headerTitle = headerTitle,
                isDark = isDark,
                chatBubbleOut = chatBubbleOut,
                chatBubbleIn = chatBubbleIn,
                accent = accent,
                chatId = chatId,
                onBack = onBack,
                messages = messages,
                currentUserId = currentUserId,
                updateDownload = updateDownload,
                lastAutoReactionBurstAt = lastAutoReactionBurstAt,
                reactionBursts = reactionBursts,
                byId = byId,
                appearance = appearance,
                translationsById = translationsById,
                peerAvatarUrl = peerAvatarUrl,
                peerName = peerName,
                pendingIds = pendingIds,
                failedIds = failedIds,
                uploadProgress = uploadProgress,
                highlightMessageId = highlightMessageId,
                scope = scope,
                readersForMessage = readersForMessage,
                readersList = readersList,
                readersLoading = readersLoading,
                viewModel = viewModel,
                selectMode = selectMode,
                selectedIds = selectedIds,
                editingMessageId = editingMessageId,
                selectedForAction = selectedForAction,
                replyingTo = replyingTo,
                notifyScrollTarget = notifyScrollTarget,
                snackbarHostState = snackbarHostState,
                onOpenChat = onOpenChat,
                commentPreviews = commentPreviews,
                commentsForMessageId = commentsForMessageId,
                selectArmUntilMs = selectArmUntilMs,
                showEmoji = showEmoji,
                showAttachMenu = showAttachMenu,
                fullscreenSaveMessageId = fullscreenSaveMessageId,
                lastOpenMediaAt = lastOpenMediaAt,
                fullscreenAlbum = fullscreenAlbum,
                fullscreenVideo = fullscreenVideo,
                fullscreenImage = fullscreenImage,
                fullscreenVideoNote = fullscreenVideoNote,
                durakTable = durakTable,
                durakDismissedRoom = durakDismissedRoom,
                playgamaLaunch = playgamaLaunch,
                manuallyLoadedMedia = manuallyLoadedMedia,
                channelJoinKey = channelJoinKey,
                channelJoinPreview = channelJoinPreview,
                callManager = callManager,
                callPermissions = callPermissions,
                peerUserId = peerUserId,
                peerAvatarFrame = peerAvatarFrame,
                peerNamePlate = peerNamePlate,
                peerNameColor = peerNameColor,
                pendingCallVideo = pendingCallVideo,
                pendingCallCalleeId = pendingCallCalleeId,
                pendingCallCalleeName = pendingCallCalleeName,
                starsGiftBurstKind = starsGiftBurstKind,
                starsGiftBurstMode = starsGiftBurstMode,
                starsGiftBurstAmount = starsGiftBurstAmount,
                starsGiftBurstToken = starsGiftBurstToken
            )
            // Each message gets exactly one lazy item. Its key comes from MessageIdSelector
            // applied to the index and the message, and that key must stay unique across all rows.
            // Its contentType is the message's type, so Compose only reuses a disposed row's
            // composition for a row of the same type. itemContent passes the item scope (this) and
            // the index to the shared renderer.
            lc.items(
                count = currentList.size,
                key = { idx -> MessageIdSelector(idx, currentList[idx]) },
                contentType = { idx ->
                    currentList[idx].type
                },
                itemContent = { idx -> rowContent(this, idx) },
            )
            // The thinking bubble is only added while qubiWaitKind is non-null. Because it comes
            // after the message items, it always follows the newest message in list order.
            if (qubiWaitKind != null) {
                // This is a fixed key like the spinner's, so it must also never match a message
                // key.
                lc.item(key = "qubi_thinking") {
                    // The quote state is read inside the item's content, so the price text shows
                    // the quote current when this item is composed.
                    val qq = qubiStarsQuote.value
                    // Star price label, shown only when a quote is known
                    val quoteLabel = qq?.let {
                        // A free quote shows the fixed free-trial text. Otherwise the label shows
                        // the charge and the balance after it. With charge 5 and after 95 the text
                        // is "−5★ · останется 95★", and when after is null the balance part
                        // becomes "…★".
                        if (it.free) "Бесплатно · пробный период"
                        else "−${it.charge}★ · останется ${it.after ?: "…"}★"
                    }
                    // The bubble uses the incoming-bubble colour and the current appearance radius
                    // and text scale, so it matches received messages. priceLabel is null when no
                    // quote is known.
                    QubiThinkingBubble(
                        kind = qubiWaitKind,
                        bubbleColor = chatBubbleIn,
                        isDark = isDark,
                        radiusDp = appearance.value.bubbleRadiusDp,
                        textScale = appearance.value.textScale,
                        priceLabel = quoteLabel,
                        chatId = chatId
                    )
                }
            }
    }
}
