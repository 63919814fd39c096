/*
 * Callback for a finished load: stores the chats as forward targets, then clears the loading flag.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto

internal class ForwardTargetsLoaded(
    private val forwardTargets: MutableState<List<ChatDto>>,
    private val forwardLoading: MutableState<Boolean>,
) : (List<ChatDto>) -> Unit {
    override fun invoke(chats: List<ChatDto>) {
        forwardTargets.value = chats
        forwardLoading.value = false
    }
}
