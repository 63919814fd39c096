/*
 * Supplies each gallery comment's id as its list key.
 */
package com.wellalix.app.ui.gallery

import com.wellalix.app.data.model.GalleryCommentDto

private object CommentKeySelector : (GalleryCommentDto) -> Any {
    override fun invoke(comment: GalleryCommentDto): Any = comment.id
}
