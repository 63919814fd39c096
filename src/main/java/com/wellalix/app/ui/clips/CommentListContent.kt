package com.wellalix.app.ui.clips

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.YtCommentDto

import kotlinx.coroutines.CoroutineScope

/** LazyColumn content for the comment list of YoutubeDescSheet: emits one
 *  YtCommentBlock per comment, keyed by the comment id.
 */
internal class CommentListContent(
    private val comments: MutableState<List<YtCommentDto>>,
    private val expandedReplies: MutableState<Set<String>>,
    private val loadingReplies: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val clip: ClipItemDto,
) : (LazyListScope) -> Unit {
    /**
     * The reply sets are read inside each item, so toggling a comment's replies recomposes that
     * item without rebuilding the whole list.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // The item list is read once, when the content is built.
        val list = comments.value
        // Keys must be unique: a repeated comment id makes LazyColumn throw, and stable keys keep
        // each item's state when comments are inserted or reordered.
        lazyListScope.items(
            list,
            key = { comment -> comment.id },
        ) { comment ->
            YtCommentBlock(
                comment,
                comment.id in expandedReplies.value,
                comment.id in loadingReplies.value,
                repliesToggle(comment, scope, expandedReplies, loadingReplies, api, clip, comments),
            )
        }
    }
}
