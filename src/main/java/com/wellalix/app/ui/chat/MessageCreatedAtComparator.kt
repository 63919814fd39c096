/*
 * Orders messages by createdAt ascending; compareValues puts a null before any non-null value.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

class MessageCreatedAtComparator<T> : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
