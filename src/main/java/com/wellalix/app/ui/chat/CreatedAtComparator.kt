package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import kotlin.comparisons.compareValues

/**
 * Equal dates compare as 0, so a stable sort keeps their input order.
 */
internal class CreatedAtComparator : Comparator<MessageDto> {
    // compareValues orders null dates before non-null ones.
    override fun compare(a: MessageDto, b: MessageDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
