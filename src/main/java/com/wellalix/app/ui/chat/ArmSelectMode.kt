/*
 * Waits 48 ms and then hands every state holder, with the id moved to the last argument, to
 * enterSelectMode; if the calling coroutine is cancelled during the wait, enterSelectMode is never
 * called.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.MessageDto

import kotlinx.coroutines.delay

internal suspend fun armSelectMode(
	id: Long,
	selectMode: MutableState<Boolean>,
	selectedIds: MutableState<Set<Long>>,
	selectArmUntilMs: MutableLongState,
	selectedForAction: MutableState<MessageDto?>,
	showEmoji: MutableState<Boolean>,
	showAttachMenu: MutableState<Boolean>,
) {
	delay(48)
	enterSelectMode(selectMode, selectedIds, selectArmUntilMs, selectedForAction, showEmoji, showAttachMenu, id)
}
