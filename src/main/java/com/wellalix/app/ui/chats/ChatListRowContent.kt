/*
 * Draws the chat at a given index of a lazy list. It works out a display name and wraps the row in
 * ChatListItemContent. Depending on appearance, it either shows the row directly or inside an
 * end-to-start swipe box, and it always adds a thin divider below. The name is chosen by chat type
 * first, then by which official account the private peer matches, then by fallbacks. The swipe
 * path hands the view model, the action and delete-confirm states and the archived set to
 * DismissConfirmHandler, which serves as the swipe box's confirmValueChange callback.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.media.DraftAttachInfo
import com.wellalix.app.ui.components.OfficialAccounts

class ChatListRowContent(
    private val items: List<ChatDto>,
    private val currentUserId: State<Long>,
    private val pinnedChatIds: State<Set<Long>>,
    private val mutedChatIds: State<Set<Long>>,
    private val drafts: State<Map<Long, String>>,
    private val draftAttach: State<Map<Long, DraftAttachInfo>>,
    private val typingLabels: State<Map<Long, String>>,
    private val appearance: State<ChatAppearancePrefs>,
    private val onChatClick: (Long, String, String) -> Unit,
    private val onChatInfoClick: (Long, String, String, String?) -> Unit,
    private val chatForAction: MutableState<ChatDto?>,
    private val viewModel: ChatsViewModel,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val archivedChatIds: State<Set<Long>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws.
        val chat = items[index]
        val peer = privatePeer(chat, currentUserId.value)
        // A support peer only counts as support when the user's role in this chat is not
        // support_desk. A desk operator therefore falls through to the later branches and sees the
        // peer's own name.
        val isSupport = OfficialAccounts.isSupport(peer) && chat.myRole != "support_desk"
        val isUpdates = OfficialAccounts.isUpdates(peer)
        val isAuth = OfficialAccounts.isAuth(peer)
        val isDev = OfficialAccounts.isDev(peer)
        val isQubiGpt = OfficialAccounts.isQubiGpt(peer)
        val isQubiMod = OfficialAccounts.isQubiMod(peer)
        val peerName = when {
            // Channels and groups use their title only if it is not blank. Otherwise they get a
            // generic label for their type, so a group titled with spaces gets the group label.
            chat.type == "channel" || chat.type == "group" ->
                chat.title?.takeIf { it.isNotBlank() }
                    ?: if (chat.type == "channel") "Канал" else "Группа"
            isQubiGpt -> OfficialAccounts.qubiGptTitle()
            isSupport -> "Поддержка"
            isUpdates -> OfficialAccounts.updatesTitle()
            isAuth -> OfficialAccounts.authTitle()
            isDev -> OfficialAccounts.devTitle()
            isQubiMod -> OfficialAccounts.qubiModTitle()
            chat.myRole == "support_desk" -> peer?.displayName ?: chat.title ?: "Чат"
            else -> peer?.displayName ?: chat.title ?: "Чат"
        }
        val rowContent = ChatListItemContent(
            chat = chat,
            currentUserId = currentUserId,
            pinnedChatIds = pinnedChatIds,
            mutedChatIds = mutedChatIds,
            drafts = drafts,
            draftAttach = draftAttach,
            typingLabels = typingLabels,
            appearance = appearance,
            onChatClick = onChatClick,
            peerName = peerName,
            onChatInfoClick = onChatInfoClick,
            chatForAction = chatForAction,
        )
        // A swipe action of 0 means swiping is off, so the row is shown as is.
        if (appearance.value.swipeAction == 0) {
            rowContent()
        } else {
            val dismiss = DismissConfirmHandler(viewModel, chat, appearance, chatForAction, showDeleteConfirm, archivedChatIds)
            // The handler decides each proposed state change, so the swipe box reaches a dismissed
            // state only when the handler returns true.
            val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = dismiss)
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = { SwipeBackground(appearance).invoke(this) },
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true,
                content = { SwipeContent { rowContent() }.invoke(this) },
            )
        }
        // The divider is drawn on both paths, inset 76 dp from the start.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            thickness = 0.33.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
        )
    }
}
