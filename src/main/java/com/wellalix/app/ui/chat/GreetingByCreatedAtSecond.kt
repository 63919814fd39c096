/*
 * Compares two messages by createdAt so that sorting puts earlier messages first.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

class GreetingByCreatedAtSecond<T> : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
