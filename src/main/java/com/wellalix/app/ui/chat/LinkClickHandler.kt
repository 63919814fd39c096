package com.wellalix.app.ui.chat

import com.wellalix.app.MainActivity

private class LinkClickHandler(
    private val bubbleContext: android.content.Context,
    private val uriHandler: androidx.compose.ui.platform.UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // YouTube share links open inside the app; everything else goes
        // to the URI handler.
        val shareId = extractYoutubeShareId(url)
        // If bubbleContext is not a MainActivity, a YouTube share link does nothing. It is not
        // passed to uriHandler.
        if (shareId != null) {
            (bubbleContext as? MainActivity)?.openYoutubeVideoInApp(shareId)
        } else {
            uriHandler.openUri(url)
        }
    }
}
