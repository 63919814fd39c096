package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChannelPreviewDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinChannelAction(
    private val preview: ChannelPreviewDto,
    private val viewModel: ChatViewModel,
    private val channelJoinKey: MutableState<String?>,
    private val channelJoining: MutableState<Boolean>,
    private val onOpenChat: (Long, String, String?) -> Unit,
    private val channelJoinPreview: MutableState<ChannelPreviewDto?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Use the pending join key, otherwise fall back to the preview's non-blank slug.
        val key = channelJoinKey.value
            ?: preview.slug?.takeIf { it.isNotBlank() }
            ?: return
        // Both callbacks reset this flag, so the label leaves its progress state on either
        // outcome.
        channelJoining.value = true
        viewModel.joinChannelFromPreview(
            key,
            { chatId, title, type ->
                channelJoining.value = false
                // Clearing the preview and key before navigating keeps a later join from reusing
                // them.
                channelJoinPreview.value = null
                channelJoinKey.value = null
                onOpenChat(chatId, title, type)
            },
            { message ->
                channelJoining.value = false
                // showSnackbar suspends, so it is launched in scope.
                scope.launch { snackbarHostState.showSnackbar(message) }
            },
        )
    }
}
