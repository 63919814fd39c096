/*
 * When invoked, shares the captured clip through shareYoutubeClip using the stored Context.
 */
package com.wellalix.app.ui.clips

import android.content.Context

import com.wellalix.app.data.model.ClipItemDto

internal class ShareClipAction(private val context: Context, private val cur: ClipItemDto) : () -> Unit {
    override fun invoke() {
        shareYoutubeClip(context, cur)
    }
}
