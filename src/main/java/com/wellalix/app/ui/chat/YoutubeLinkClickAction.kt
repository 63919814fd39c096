/*
 * Plays YouTube links inside the app when a share id can be extracted and the bubble's context is
 * MainActivity, and hands all other URLs to the UriHandler.
 */
package com.wellalix.app.ui.chat

import android.content.Context

import androidx.compose.ui.platform.UriHandler

import com.wellalix.app.MainActivity

internal class YoutubeLinkClickAction(
    private val bubbleContext: Context,
    private val uriHandler: UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        val videoId = extractYoutubeShareId(url)
        if (videoId != null) {
            (bubbleContext as? MainActivity)?.openYoutubeVideoInApp(videoId)
        } else {
            uriHandler.openUri(url)
        }
    }
}
