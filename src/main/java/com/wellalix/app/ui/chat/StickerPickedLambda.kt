/*
 * Sends a picked sticker through the view model, then clears the reply target and closes the emoji
 * panel.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto

internal class StickerPickedLambda(
    private val viewModel: ChatViewModel,
    private val replyingTo: MutableState<MessageDto?>,
    private val showEmoji: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(sticker: String) {
        // The reply id is read here, before the target is cleared on the next line.
        viewModel.sendSticker(sticker, replyingTo.value?.id)
        replyingTo.value = null
        showEmoji.value = false
    }
}
