/*
 * Renders one chat row by calling ChatListItem. Each shared State's current value is read at
 * invoke time, so the row recomposes when pins, mutes, drafts, typing labels or appearance change.
 * Pinned and muted flags merge the local id sets with the chat's own fields. The click, info and
 * long-click callbacks are wrapped in action objects built from the chat, the peer name and the
 * current user id.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.media.DraftAttachInfo

internal class ChatListItemContent(
    private val chat: ChatDto,
    private val currentUserId: State<Long>,
    private val pinnedChatIds: State<Set<Long>>,
    private val mutedChatIds: State<Set<Long>>,
    private val drafts: State<Map<Long, String>>,
    private val draftAttach: State<Map<Long, DraftAttachInfo>>,
    private val typingLabels: State<Map<Long, String>>,
    private val appearance: State<ChatAppearancePrefs>,
    private val onChatClick: (Long, String, String) -> Unit,
    private val peerName: String,
    private val onChatInfoClick: (Long, String, String, String?) -> Unit,
    private val chatForAction: MutableState<ChatDto?>,
) : @Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override operator fun invoke() {
        ChatListItem(
            chat = chat,
            currentUserId = currentUserId.value,
            isPinned = pinnedChatIds.value.contains(chat.id) || chat.isPinned,
            isMuted = mutedChatIds.value.contains(chat.id) || chat.mutedUntil != null,
            draftText = drafts.value[chat.id],
            draftAttachPreview = draftAttach.value[chat.id]?.preview,
            typingLabel = typingLabels.value[chat.id],
            previewLines = appearance.value.chatListLines,
            onClick = OpenChatAction(chat, onChatClick, peerName, currentUserId),
            onInfoClick = ChatInfoAction(chat, onChatInfoClick, peerName, currentUserId),
            onLongClick = SelectChatForAction(chat, chatForAction),
        )
    }
}
