/*
 * Works on shared Compose states: a set of expanded comment ids, a set of ids still loading, and
 * the comment list, which a reply fetch updates in the given scope.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.YtCommentDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles the replies of a comment; when none are cached but the comment has
 * replies, loads them first and expands the comment once they arrive.
 */
private class ReplyToggleAction(
    private val c: YtCommentDto,
    private val scope: CoroutineScope,
    private val expandedReplies: MutableState<Set<String>>,
    private val loadingReplies: MutableState<Set<String>>,
    private val api: QchatApi,
    private val clip: ClipItemDto,
    private val comments: MutableState<List<YtCommentDto>>,
) : Function0<Unit> {
    override fun invoke() {
        if (expandedReplies.value.contains(c.id)) expandedReplies.value = expandedReplies.value - c.id
        else if (c.replies.isNotEmpty()) expandedReplies.value = expandedReplies.value + c.id
        else if (c.replyCount > 0) scope.launch {
            loadingReplies.value = loadingReplies.value + c.id
            // runCatching turns a failed request into null and so an empty list, leaving the
            // comment collapsed while the loading id is still cleared.
            val pg = runCatching { api.ytCommentReplies(clip.videoId, c.id, limit = 30) }.getOrNull()
            val rs = pg?.items ?: emptyList()
            if (rs.isNotEmpty()) {
                // Stores the replies on a copy of the matching comment, so the next tap expands
                // from cache without a request.
                comments.value = comments.value.map { if (it.id == c.id) it.copy(replies = rs) else it }
                expandedReplies.value = expandedReplies.value + c.id
            }
            loadingReplies.value = loadingReplies.value - c.id
        }
    }
}
