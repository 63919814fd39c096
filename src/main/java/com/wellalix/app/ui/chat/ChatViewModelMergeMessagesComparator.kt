/*
 * Orders messages oldest first by comparing their createdAt values with compareValues.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import kotlin.comparisons.compareValues

internal class ChatViewModelMergeMessagesComparator<T> : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
