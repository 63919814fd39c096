package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import kotlin.comparisons.compareValues

/**
 * Sorts by albumIndex ascending; a null index counts as 0.
 */
class ExpandAlbumForwardIdsComparator<T> : Comparator<MessageDto> {
    override fun compare(first: MessageDto, second: MessageDto): Int {
        return compareValues(first.albumIndex ?: 0, second.albumIndex ?: 0)
    }
}

/** The ids that the message menu acts on for [m]: an album's items in album order, else [m] alone. */
internal fun expandAlbumIds(messages: List<MessageDto>, m: MessageDto): Set<Long> {
    val group = m.mediaGroupId?.takeIf { it.isNotBlank() } ?: return setOf(m.id)
    return messages.filter { it.mediaGroupId == group }.sortedWith(ExpandAlbumForwardIdsComparator<MessageDto>()).map { it.id }.toSet()
}
