/*
 * A function object that samples a LazyListState into (first visible index, scroll in progress, at
 * bottom); scope is kept but not read here.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ListStateSnapshot(
	private val listState: LazyListState,
	private val scope: CoroutineScope,
) : () -> Triple<Int, Boolean, Boolean> {

	override fun invoke(): Triple<Int, Boolean, Boolean> {
		val info = listState.layoutInfo
		val lastIndex = info.totalItemsCount - 1
		val lastItem = info.visibleItemsInfo.lastOrNull()
		// The list counts as at bottom when it is empty, when nothing is visible, when the last
		// item is visible, or when the item before last ends within 120 px of the viewport end.
		// Example: with a viewport end of 2000, an offset of 1700 and a size of 200, 1900 >= 1880
		// gives true.
		val atBottom = lastIndex < 0 || lastItem == null ||
				lastItem.index >= lastIndex ||
				(lastItem.index == lastIndex - 1 &&
						lastItem.offset + lastItem.size >= info.viewportEndOffset - 120)
		return Triple(listState.firstVisibleItemIndex, listState.isScrollInProgress, atBottom)
	}
}
