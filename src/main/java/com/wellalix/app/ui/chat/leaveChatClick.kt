/*
 * Builds the click handler for confirming a leave. It hides the confirmation first, then calls
 * ChatViewModel.leaveChat with a success callback from leftChatAction and an error callback from
 * leaveErrorHandler.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun leaveChatClick(
    viewModel: com.wellalix.app.ui.chat.ChatViewModel,
    showLeaveConfirm: MutableState<Boolean>,
    scope: CoroutineScope,
    onLeftChat: () -> Unit,
    snackbarHostState: SnackbarHostState,
    effectiveIsChannel: Boolean,
): () -> Unit = {
    showLeaveConfirm.value = false
    viewModel.leaveChat(
        leftChatAction(scope, onLeftChat, snackbarHostState, effectiveIsChannel),
        leaveErrorHandler(scope, snackbarHostState),
    )
}
