/*
 * Predicate that accepts a message only when its id exceeds zero.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

internal object HasPositiveId : (MessageDto) -> Boolean {
    override fun invoke(msg: MessageDto) = msg.id > 0
}
