/*
 * Orders messages by createdAt ascending, returning zero when both timestamps are equal.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

class MediaFileCreatedAtOrder<T> : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
