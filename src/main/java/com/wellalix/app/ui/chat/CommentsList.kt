/*
 * Fills a lazy list with one CommentRow per comment and wires each row's reply and delete actions.
 * Reply stores the tapped comment in the shared replyTo state, so the caller can read which
 * comment is being answered.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageCommentDto

internal class CommentsList(
    private val comments: List<MessageCommentDto>,
    private val currentUserId: Long,
    private val onDelete: ((Long) -> Unit)?,
    private val replyTo: MutableState<MessageCommentDto?>,
) : Function1<LazyListScope, Unit> {
    /**
     * A null onDelete hides deletion on every row, including the user's own; otherwise only rows
     * whose userId equals currentUserId get it.
     */
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by id so Compose keeps row state tied to each comment as the list
        // changes; duplicate ids would make the lazy list throw.
        scope.items(comments, key = { it.id }) { c ->
            CommentRow(
                comment = c,
                isMine = c.userId == currentUserId,
                onReply = { replyTo.value = c },
                // Only the author of a comment may delete it
                onDelete = if (onDelete != null && c.userId == currentUserId) { { onDelete(c.id) } } else null,
            )
        }
    }
}
