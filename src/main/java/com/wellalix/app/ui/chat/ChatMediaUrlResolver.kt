package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.components.resolvePlayableMediaUrl

/** Разрешение URL медиа сообщения для галереи чата: сначала воспроизводимый, иначе обычный. */
val ChatMediaUrlResolver: (MessageDto) -> String? = { m ->
    resolvePlayableMediaUrl(m.mediaUrl, m.id) ?: resolveMediaUrl(m.mediaUrl)
}
