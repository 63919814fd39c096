/*
 * Handles a plain tap on a message bubble by taking the first branch that applies: select mode,
 * then retrying a pending or failed send, then a channel action, then entering select mode. A
 * non-null albumMsgs marks the bubble as an album, and selection then works on the album's
 * messages rather than msg alone. All state is caller-owned Compose state that is only read and
 * written at tap time.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.wellalix.app.data.model.MessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageTapSelectAction(
    private val albumMsgs: List<MessageDto>?,
    private val msg: MessageDto,
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val effectiveIsChannel: Boolean,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectArmUntilMs: MutableLongState,
    private val pendingIds: State<Set<Long>>,
    private val failedIds: State<Set<Long>>,
    private val snackbarHostState: SnackbarHostState,
    private val selectedForAction: MutableState<MessageDto?>,
    private val showEmoji: MutableState<Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        if (isSelectMode(selectMode)) {
            if (albumMsgs != null) {
                // An album tap only unions all its ids into the set and never removes them, so
                // tapping an already selected album leaves it selected.
                writeSelectedIds(selectedIds, readSelectedIds(selectedIds) + albumMsgs.map { it.id })
            } else {
                toggleMessageSelect(
                    selectArmUntilMs,
                    selectedIds,
                    selectMode,
                    msg.id,
                )
            }
        } else if (readPendingIds(pendingIds).contains(msg.id) ||
            readFailedIds(failedIds).contains(msg.id)
        ) {
            // Tapping a pending or failed message retries sending it.
            viewModel.retryPending(msg.id)
            // The block built from snackbarHostState runs in scope, so the tap returns at once,
            // and the retry has already been requested before the launch.
            scope.launch(block = retrySnackbarBlock(snackbarHostState))
        } else if (effectiveIsChannel) {
            // In a channel a tap marks this one message for an action and does not start
            // multi-select, and the pending and failed check above still comes first.
            writeSelectedForAction(selectedForAction, msg)
        } else {
            if (albumMsgs != null) {
                // The album enters select mode keyed by its first message, so albumMsgs must not
                // be empty here because first() would throw.
                enterSelectMode(
                    selectMode,
                    selectedIds,
                    selectArmUntilMs,
                    selectedForAction,
                    showEmoji,
                    showAttachMenu,
                    albumMsgs.first().id,
                )
            } else {
                enterSelectMode(
                    selectMode,
                    selectedIds,
                    selectArmUntilMs,
                    selectedForAction,
                    showEmoji,
                    showAttachMenu,
                    msg.id,
                )
            }
        }
    }
}
