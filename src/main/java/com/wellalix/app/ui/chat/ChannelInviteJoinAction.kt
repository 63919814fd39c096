/*
 * Resolves an invite token through the view model, then either opens the chat when the user is
 * already a member or stores the preview in shared state for a join prompt; any failure shows a
 * snackbar with the error message or a fixed fallback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChannelPreviewDto
import kotlinx.coroutines.CoroutineScope

internal class ChannelInviteJoinAction(
    private val viewModel: ChatViewModel,
    private val channelInviteToken: String,
    private val onOpenChat: (chatId: Long, title: String, type: String) -> Unit,
    private val channelJoinPreview: MutableState<ChannelPreviewDto?>,
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        viewModel.getChannelByInvite(channelInviteToken)
            .onSuccess { preview ->
                if (preview.isMember) {
                    // The title falls back from a non-blank title to "@" plus the slug (slug
                    // "news" gives "@news") and then to a fixed default; a blank type becomes
                    // "channel".
                    onOpenChat(
                        preview.id,
                        preview.title?.takeIf { it.isNotBlank() }
                            ?: preview.slug?.let { "@$it" } ?: "Чат",
                        preview.type.ifBlank { "channel" },
                    )
                } else {
                    channelJoinPreview.value = preview
                }
            }
            .onFailure {
                snackbarHostState.showSnackbar(it.message ?: "Приглашение не найдено")
            }
    }
}
