/*
 * Used as the confirm callback of a swipe-to-dismiss box. When a row is swiped end to start, it
 * runs the swipe action chosen in the appearance prefs. It then refuses every dismissal.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChatDto

internal class DismissConfirmHandler(
    private val viewModel: ChatsViewModel,
    private val chat: ChatDto,
    private val appearanceState: State<ChatAppearancePrefs>,
    private val chatForActionState: MutableState<ChatDto?>,
    private val showDeleteConfirmState: MutableState<Boolean>,
    private val archivedChatIdsState: State<Set<Long>>,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        if (value == SwipeToDismissBoxValue.EndToStart) {
            // Any swipeAction value other than 1, 2 or 3 does nothing.
            when (appearanceOf(appearanceState).swipeAction) {
                1    -> viewModel.togglePin(chat.id)
                // Deletion is not done here. The chat is stored and the confirm dialog is raised,
                // so deletion waits for the user's answer.
                2    -> {
                    setChatForAction(chatForActionState, chat)
                    setShowDeleteConfirm(showDeleteConfirmState, true)
                }
                // Flips archive status: a chat missing from the archived set gets true (archive),
                // and one already in it gets false.
                3    -> viewModel.setArchived(chat.id, chat.id !in archivedChatIdsOf(archivedChatIdsState))
            }
        }
        // The row is never actually dismissed; it snaps back after the action
        return false
    }
}
