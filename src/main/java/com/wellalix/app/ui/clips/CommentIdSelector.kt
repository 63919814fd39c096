package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.YtCommentDto

/**
 * Uses the comment id as the list item key.
 */
private object CommentIdSelector : Function1<YtCommentDto, Any?> {
    /**
     * Ids must be unique among listed comments because lazy lists reject duplicate keys.
     */
    override fun invoke(p: YtCommentDto): Any? = p.id
}
