package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

import com.wellalix.app.data.model.MessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinChannelAction(
    private val viewModel: ChatViewModel,
    private val msg: MessageDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val onOpenChat: (Long, String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.joinChannelFromPreview(
            msg.mediaUrl!!.trim(),
            { chatId, title, chatType ->
                scope.launch {
                    // showSnackbar suspends until the snackbar is dismissed, so the chat opens
                    // only afterwards.
                    snackbarHostState.showSnackbar("Вы подписались на канал")
                    onOpenChat(chatId, title, chatType)
                }
            },
            { err -> scope.launch { snackbarHostState.showSnackbar(err) } },
        )
    }
}
