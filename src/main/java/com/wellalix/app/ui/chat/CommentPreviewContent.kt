/*
 * Draws the comments strip under a message inside a column. It first picks which message owns the
 * comments, then shows that message's preview. A tap records the id and asks the view model to
 * load its comments.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.MessageCommentPreviewDto
import com.wellalix.app.data.model.MessageDto

private class CommentPreviewContent(
    private val albumMsgs: List<MessageDto>?,
    private val msg: MessageDto,
    private val commentPreviews: State<Map<Long, MessageCommentPreviewDto>>,
    private val viewModel: ChatViewModel,
    private val commentsForMessageId: MutableState<Long?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Album comments belong to the item with the lowest album index.
        val albumAnchor = albumMsgs?.minWithOrNull(compareBy { it.albumIndex ?: Int.MAX_VALUE })
        // A single message, or an empty album list, falls back to the message's own id; e.g. album
        // items with indexes 2, 0 and null anchor on index 0, since null sorts as Int.MAX_VALUE.
        val targetId = albumAnchor?.id ?: msg.id
        // The map may have no entry for the target, in which case a null preview is passed.
        ChannelCommentsTorpedo(
            preview = commentPreviews.value[targetId],
            onClick = {
                commentsForMessageId.value = targetId
                viewModel.loadComments(targetId)
            },
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-1).dp),
        )
    }
}
