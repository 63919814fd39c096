package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import kotlin.comparisons.compareValues

/**
 * Orders messages by createdAt ascending. Equal timestamps compare as 0, so a stable sort keeps
 * their existing order.
 */
internal class CreatedAtComparator : java.util.Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
