/*
 * Builds a preview string for a message. A non-blank body that is not one of the listed media
 * labels wins. Otherwise the media URL is used, with BackendUrl.base prefixed unless it starts
 * with "http". For body "Фото" and mediaUrl "/m/1.jpg" the result is base + "/m/1.jpg". With no
 * media it falls back to the body or "".
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.model.MessageDto

internal object MessagePreviewText : (MessageDto) -> String {
    override fun invoke(m: MessageDto): String {
        val body = m.body?.takeIf { it.isNotBlank() }
            ?.takeIf { it !in listOf("Фото", "Видео", "Видеосообщение", "Голосовое") }
        if (body != null) return body
        return m.mediaUrl?.let { u ->
            if (u.startsWith("http")) u else BackendUrl.base + u
        } ?: m.body.orEmpty()
    }
}
