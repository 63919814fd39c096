/*
 * Click callback for video that routes to the video callback with the URL, or to onTap in
 * selection mode or when no video callback exists.
 */
package com.wellalix.app.ui.chat

// onClick for the video branch.
internal class VideoTapAction(
    private val selectionMode: Boolean,
    private val onTap: () -> Unit,
    private val onVideoClick: ((String) -> Unit)?,
    private val videoUrl: String,
) : () -> Unit {
    /**
     * invoke returns Unit, which is not null, so the elvis runs onTap only when onVideoClick
     * itself is null.
     */
    override fun invoke() {
        if (selectionMode) onTap()
        else onVideoClick?.invoke(videoUrl) ?: onTap()
    }
}
