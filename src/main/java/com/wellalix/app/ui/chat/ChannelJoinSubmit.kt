/*
 * Handles a submitted channel join token by storing it in the join key state, then launching the
 * view model's joinChannel on the given scope.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChannelPreviewDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelJoinSubmit(
    private val scope: CoroutineScope,
    private val channelJoinKeyState: MutableState<String>,
    private val viewModel: ChatViewModel,
    private val onOpenChat: (Long, String, String) -> Unit,
    private val channelJoinPreviewState: MutableState<ChannelPreviewDto?>,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(token: String) {
        // Set synchronously, before the coroutine starts, so the key already holds the token while
        // the join is running.
        channelJoinKeyState.value = token
        scope.launch {
            viewModel.joinChannel(
                token, onOpenChat, channelJoinPreviewState, snackbarHostState,
            )
        }
    }
}
