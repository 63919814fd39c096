/*
 * Takes list samples of (first visible index, scrolling, at bottom) and updates the
 * stick-to-bottom flag, then may ask the view model for older messages.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class StickToBottomCollector(
	private val viewModel: ChatViewModel,
	private val initialStickPending: MutableState<Boolean>,
	private val stickToBottom: MutableState<Boolean>,
	private val hasMore: State<Boolean>,
	private val loadingOlder: State<Boolean>,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {

	override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
		val firstVisibleIndex = value.first
		val isScrolling = value.second
		val atBottom = value.third
		when {
			// While the initial stick is pending, only a scroll away from the bottom clears both
			// flags; any other sample keeps sticking. The early return also skips loading older
			// messages in this phase.
			initialStickPending.value -> {
				if (isScrolling && !atBottom) {
					stickToBottom.value = false
					initialStickPending.value = false
				} else {
					stickToBottom.value = true
				}
				return
			}
			// Outside that phase, reaching the bottom turns sticking on and scrolling elsewhere
			// turns it off; an idle sample away from the bottom leaves it unchanged.
			atBottom -> stickToBottom.value = true
			isScrolling -> stickToBottom.value = false
		}
		// The older page is requested only when the list is idle near the top (index 0 to 2), more
		// pages exist and no load is running, so repeated samples do not start a second load.
		if (!isScrolling && firstVisibleIndex <= 2 && hasMore.value &&
			!loadingOlder.value
		) {
			viewModel.loadOlderMessages()
		}
	}
}
