/*
 * Removes every reaction burst matching an id by assigning a new filtered list; an unknown id
 * leaves the contents unchanged.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class RemoveReactionBurstLambda(
    private val reactionBursts: MutableState<List<ReactionBurstEvent>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        reactionBursts.value = reactionBursts.value.filterNot { b -> b.id == id }
    }
}
