/*
 * Orders messages by ascending createdAt; equal timestamps compare as zero.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

class TypedMessageCreatedAtOrder<T> : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
