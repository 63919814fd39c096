/*
 * Returns a message's id as an Any key and ignores the index argument.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

internal object MessageIdSelector {
    operator fun invoke(index: Int, msg: MessageDto): Any = msg.id
}
