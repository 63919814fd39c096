/*
 * Delegates downloading a message's media to LocalMediaCache.ensureDownloaded and returns whatever
 * that call returns.
 */
package com.wellalix.app.ui.components

import android.content.Context
import com.wellalix.app.media.LocalMediaCache

private suspend fun downloadLocalMedia(
    context: Context,
    messageId: Long,
    mediaUrl: String
) = LocalMediaCache.ensureDownloaded(context, messageId, mediaUrl)
