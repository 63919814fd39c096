/*
 * Sends a fixed heart reaction to msg through reactWithBurst, sharing the burst-tracking set and
 * list with the emoji-picker path.
 */
package com.wellalix.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.wellalix.app.data.model.MessageDto

internal class ReactHeartAction(
    private val msg: MessageDto,
    private val selectMode: MutableState<Boolean>,
    private val pendingIds: State<Set<Long>>,
    private val reactionBurstSeen: MutableSet<Long>,
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val messages: State<List<MessageDto>>,
    private val reactionBursts: MutableState<List<ReactionBurstEvent>>,
) : () -> Unit {
    override fun invoke(): Unit {
        // Besides select mode, this blocks messages still in pendingIds, which ReactEmojiAction
        // does not check. Failed messages are not in this check, so they can still receive a
        // heart.
        if (!isSelectMode(selectMode) &&
            !readPendingIds(pendingIds).contains(msg.id)
        ) {
            reactWithBurst(
                reactionBurstSeen,
                context,
                viewModel,
                messages,
                reactionBursts,
                msg.id,
                "❤️",
            )
        }
    }
}
