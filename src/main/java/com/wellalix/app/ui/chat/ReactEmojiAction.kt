/*
 * Sends a reaction with a chosen emoji to msg, serving as a bubble's (emoji) callback, and routes
 * it through reactWithBurst with the shared burst-tracking set and list.
 */
package com.wellalix.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.wellalix.app.data.model.MessageDto

internal class ReactEmojiAction(
    private val msg: MessageDto,
    private val selectMode: MutableState<Boolean>,
    private val reactionBurstSeen: MutableSet<Long>,
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val messages: State<List<MessageDto>>,
    private val reactionBursts: MutableState<List<ReactionBurstEvent>>,
) : (String) -> Unit {
    override fun invoke(emoji: String): Unit {
        // Nothing happens while select mode is on, so a pick made during selection never sends a
        // reaction.
        if (!isSelectMode(selectMode)) {
            reactWithBurst(
                reactionBurstSeen,
                context,
                viewModel,
                messages,
                reactionBursts,
                msg.id,
                emoji,
            )
        }
    }
}
