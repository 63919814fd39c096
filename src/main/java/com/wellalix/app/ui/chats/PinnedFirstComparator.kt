/*
 * Sorts pinned chats first by comparing b.isPinned against a.isPinned, which reverses Boolean
 * order.
 */
package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.ChatDto

internal class PinnedFirstComparator : Comparator<ChatDto> {
    override fun compare(a: ChatDto, b: ChatDto) = compareValues(b.isPinned, a.isPinned)
}
