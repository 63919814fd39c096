/*
 * Link-click handler that opens links recognised as YouTube shares inside the app and sends every
 * other URL to the Compose URI handler.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.MainActivity

private class YoutubeLinkClickHandler(
    private val bubbleContext: android.content.Context,
    private val uriHandler: androidx.compose.ui.platform.UriHandler,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // A non-null id takes the in-app path; if the context is not a MainActivity, the link is
        // dropped.
        val shareId = extractYoutubeShareId(url)
        if (shareId != null) {
            (bubbleContext as? MainActivity)?.openYoutubeVideoInApp(shareId)
        } else {
            // URLs without a share id open through the URI handler.
            uriHandler.openUri(url)
        }
    }
}
