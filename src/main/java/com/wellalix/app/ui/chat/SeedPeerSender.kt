/*
 * Acts as a function returning a message's sender, or null when it has none.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto

internal object SeedPeerSender : (MessageDto) -> UserDto? {
    override fun invoke(it: MessageDto) = it.sender
}
