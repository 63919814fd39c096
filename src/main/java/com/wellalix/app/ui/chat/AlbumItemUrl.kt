/*
 * Maps a message to the nullable result of resolvePlayableMediaUrl, given its mediaUrl and id.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.resolvePlayableMediaUrl

internal object AlbumItemUrl : (MessageDto) -> String? {
    override fun invoke(m: MessageDto): String? =
        resolvePlayableMediaUrl(m.mediaUrl, m.id)
}
