package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.ChatDto

/** При равенстве по base — по убыванию updatedAt, а без него — по lastMessage.createdAt. */
internal class UpdatedAtFallbackComparator(private val base: Comparator<ChatDto>) : Comparator<ChatDto> {
    override fun compare(a: ChatDto, b: ChatDto): Int {
        val byBase = base.compare(a, b)
        if (byBase != 0) return byBase
        // Times are compared as plain strings, so the order is chronological only if both share
        // one fixed-width format.
        val ta = a.updatedAt ?: a.lastMessage?.createdAt ?: ""
        val tb = b.updatedAt ?: b.lastMessage?.createdAt ?: ""
        return compareValues(tb, ta)
    }
}
