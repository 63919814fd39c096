/*
 * Opens the message's media through the UriHandler after turning its mediaUrl into a full address
 * with resolveMediaUrl.
 */
package com.wellalix.app.ui.chat

import androidx.compose.ui.platform.UriHandler

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.resolveMediaUrl

internal class OpenMessageUriAction(
    private val message: MessageDto,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        // When resolution yields null, nothing is opened.
        resolveMediaUrl(message.mediaUrl)?.let(uriHandler::openUri)
    }
}
