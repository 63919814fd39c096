package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.ui.platform.UriHandler
import com.wellalix.app.MainActivity

/**
 * Opens YouTube share links in the in-app player when the bubble lives in [MainActivity];
 * any other URL goes through [uriHandler].
 */
internal class BubbleUrlHandler(
    private val bubbleContext: Context,
    private val uriHandler: UriHandler
) : (String) -> Unit {
    override fun invoke(url: String) {
        val vid = extractYoutubeShareId(url)
        // A YouTube share link outside MainActivity does nothing; it is never passed to
        // uriHandler.
        if (vid != null) {
            (bubbleContext as? MainActivity)?.openYoutubeVideoInApp(vid)
        } else {
            uriHandler.openUri(url)
        }
    }
}
