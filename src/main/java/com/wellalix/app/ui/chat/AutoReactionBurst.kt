/*
 * Plays a one-time emoji burst for a message. It skips any id already seen in memory or in the
 * persisted store, and allows at most one burst per 1.2 seconds of elapsed realtime.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto

private suspend fun triggerAutoReactionBurst(
    reactionBurstSeen: MutableSet<Long>,
    msg: MessageDto,
    context: Context,
    firstReactionEmoji: String,
    lastAutoReactionBurstAt: MutableLongState,
    reactionBursts: MutableState<List<ReactionBurstEvent>>
) {
    val already = reactionBurstSeen.contains(msg.id) || ReactionBurstSeenStore.has(context, msg.id)
    reactionBurstSeen.add(msg.id)
    if (already) return
    // The id is persisted before the throttle check, so a message that is throttled here never
    // bursts later.
    ReactionBurstSeenStore.mark(context, msg.id)
    val now = SystemClock.elapsedRealtime()
    if (now - lastAutoReactionBurstAt.longValue < 1_200L) return
    lastAutoReactionBurstAt.longValue = now
    triggerReactionBurst(reactionBursts, firstReactionEmoji, rounds = 9)
}
