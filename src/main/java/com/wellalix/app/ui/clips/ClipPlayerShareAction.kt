/*
 * Wraps shareYoutubeClip as a per-clip callback, binding the Context once so callers pass only the
 * clip.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import com.wellalix.app.data.model.ClipItemDto

internal class ClipPlayerShareAction(
    private val context: Context,
) : (ClipItemDto) -> Unit {
    override fun invoke(c: ClipItemDto) {
        shareYoutubeClip(context, c)
    }
}
