/*
 * Resolves a tapped @mention through the view model, routing a private-channel result into the
 * join key and preview states and errors into a snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChannelPreviewDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MentionOpener(
    private val viewModel: ChatViewModel,
    private val onOpenChat: (Long, String, String) -> Unit,
    private val channelJoinKeyState: MutableState<String?>,
    private val channelJoinPreviewState: MutableState<ChannelPreviewDto?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(username: String) {
        // For a private channel, the key is the preview's slug unless that is null or blank, in
        // which case the mention is used instead, e.g. "@news" becomes "news". showSnackbar
        // suspends, so errors are shown from a coroutine on scope.
        viewModel.openMention(
            username = username,
            onOpenChat = onOpenChat,
            onPrivateChannel = { preview ->
                // Fall back to the mention itself when the preview has no usable slug
                val slug = preview.slug?.takeIf { it.isNotBlank() }
                    ?: username.removePrefix("@").trim()
                channelJoinKeyState.value = slug
                channelJoinPreviewState.value = preview
            },
            onError = { err ->
                scope.launch { snackbarHostState.showSnackbar(err) }
            },
        )
    }
}
