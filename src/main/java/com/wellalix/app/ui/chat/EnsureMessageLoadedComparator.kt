/*
 * Orders messages oldest first by createdAt through compareValues, which sorts a null createdAt
 * first.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import kotlin.comparisons.compareValues

class EnsureMessageLoadedComparator<T> : Comparator<MessageDto> {
    override fun compare(first: MessageDto, second: MessageDto): Int {
        return compareValues(first.createdAt, second.createdAt)
    }
}
