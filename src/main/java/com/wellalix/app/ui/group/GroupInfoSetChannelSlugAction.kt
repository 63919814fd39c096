/*
 * Returns a handler that sends the slug held in the state to the view model for this chat.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

fun GroupInfoSetChannelSlugAction(
    vm: GroupInfoViewModel,
    chatId: Long,
    channelSlugDelegate: MutableState<String>
): () -> Unit {
    return {
        // The state is read when the handler runs, so the latest edit is sent.
        vm.setChannelSlug(chatId, channelSlugDelegate.value)
    }
}
