/*
 * Runs a channel join through the view model's joinChannelFromPreview. That call reports success
 * with the chat id, title and type, or failure with a message. The private constructor holds every
 * input as nullable. Each public constructor fills either the preview set or the message, and
 * invoke dispatches on which one is present. The preview path shares mutable sheet state with the
 * UI and resets it on success. Both paths report errors through the snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.MessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Joins a channel (POST channels/join) and opens it. Two callers build it: the join sheet of a
 * channel preview (its pending key or slug, with a progress flag) and a message whose media URL
 * holds the channel's key.
 */
internal class JoinChannelAction private constructor(
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val onOpenChat: (Long, String, String) -> Unit,
    private val preview: ChannelPreviewDto?,
    private val channelJoinKey: MutableState<String?>?,
    private val channelJoining: MutableState<Boolean>?,
    private val channelJoinPreview: MutableState<ChannelPreviewDto?>?,
    private val msg: MessageDto?,
) : () -> Unit {

    /**
     * Preview path: msg stays null, so invoke routes to joinFromPreview.
     */
    constructor(
        preview: ChannelPreviewDto,
        viewModel: ChatViewModel,
        channelJoinKey: MutableState<String?>,
        channelJoining: MutableState<Boolean>,
        onOpenChat: (Long, String, String) -> Unit,
        channelJoinPreview: MutableState<ChannelPreviewDto?>,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
    ) : this(viewModel, scope, snackbarHostState, onOpenChat, preview, channelJoinKey, channelJoining, channelJoinPreview, null)

    /**
     * Message path: all preview state stays null, so nothing is reset after joining.
     */
    constructor(
        viewModel: ChatViewModel,
        msg: MessageDto,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        onOpenChat: (Long, String, String) -> Unit,
    ) : this(viewModel, scope, snackbarHostState, onOpenChat, null, null, null, null, msg)

    override fun invoke() {
        // Each public constructor sets exactly one of msg and preview, so the non-null assertion
        // holds when msg is null.
        if (msg != null) joinFromMessage(msg) else joinFromPreview(preview!!)
    }

    private fun joinFromPreview(preview: ChannelPreviewDto) {
        val channelJoinKey = channelJoinKey!!
        val channelJoining = channelJoining!!
        // Use the pending join key, otherwise fall back to the preview's non-blank slug.
        val key = channelJoinKey.value
            ?: preview.slug?.takeIf { it.isNotBlank() }
            ?: return
        // Set before the request so the button shows progress; both callbacks reset it to false.
        channelJoining.value = true
        viewModel.joinChannelFromPreview(
            key,
            { chatId, title, type ->
                channelJoining.value = false
                // Clears the same state as ClearChannelJoinPreview before opening the joined chat.
                channelJoinPreview?.value = null
                channelJoinKey.value = null
                onOpenChat(chatId, title, type)
            },
            { message ->
                channelJoining.value = false
                scope.launch { snackbarHostState.showSnackbar(message) }
            },
        )
    }

    private fun joinFromMessage(msg: MessageDto) {
        // Requires msg.mediaUrl to be non-null; its trimmed text is the join key.
        viewModel.joinChannelFromPreview(
            msg.mediaUrl!!.trim(),
            { chatId, title, chatType ->
                scope.launch {
                    // showSnackbar suspends until the snackbar is dismissed or times out, so the
                    // chat opens only afterwards.
                    snackbarHostState.showSnackbar("Вы подписались на канал")
                    onOpenChat(chatId, title, chatType)
                }
            },
            { err -> scope.launch { snackbarHostState.showSnackbar(err) } },
        )
    }
}
