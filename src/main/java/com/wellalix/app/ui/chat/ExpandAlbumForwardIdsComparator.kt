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
