/*
 * Maps a message to a media URL by passing its mediaUrl through resolveMediaUrl.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.resolveMediaUrl

internal object MediaUrlResolver : Function1<MessageDto, String?> {
    override fun invoke(m: MessageDto) = resolveMediaUrl(m.mediaUrl)
}
