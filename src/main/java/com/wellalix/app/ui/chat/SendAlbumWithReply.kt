/*
 * Sends each album file as its own media message under one shared groupId, with its position as
 * albumIndex.
 */
package com.wellalix.app.ui.chat

import java.io.File

internal fun ChatViewModel.sendAlbumWithReplyBody(
    capped: List<File>,
    replyToId: Long?,
    caption: String?,
    groupId: String,
    isViewOnce: Boolean,
) {
    capped.forEachIndexed { i, file ->
        val mime = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4", "3gp", "mkv", "mov", "webm", "m4v" -> "video/mp4"
            else -> "image/jpeg" // "jpg", "jpeg", and anything else
        }
        // Only video MIME types become "video", so a gif is still sent as an image.
        val mediaType = if (mime.startsWith("video/")) "video" else "image"
        // Only the first album item carries the reply target and the caption.
        sendMediaFileInternal(
            tempFile = file,
            instanceMime = mime,
            outName = file.name,
            replyToId = if (i == 0) replyToId else null,
            caption = if (i == 0) caption else "",
            preserveName = true,
            mediaType = mediaType,
            groupId = groupId,
            albumIndex = i,
            viewOnce = isViewOnce,
        )
    }
}
