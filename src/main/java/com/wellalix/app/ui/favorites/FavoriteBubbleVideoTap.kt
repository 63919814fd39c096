/*
 * Click handler for a video bubble. Selection mode calls onTap; otherwise the video URL goes to
 * onVideoClick, and nothing happens if onVideoClick is null.
 */
package com.wellalix.app.ui.favorites

internal class FavoriteBubbleVideoTap(
    private val selectionMode: Boolean,
    private val onTap: () -> Unit,
    private val onVideoClick: ((String) -> Unit)?,
    private val videoUrl: String,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            onTap()
        } else {
            onVideoClick?.invoke(videoUrl)
        }
    }
}
