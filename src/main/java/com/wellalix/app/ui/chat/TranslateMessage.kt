package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a progress snackbar while translateText runs, then shows a failure or success message.
 */
internal suspend fun translateMessage(
	snackbarHostState: SnackbarHostState,
	viewModel: ChatViewModel,
	text: String,
	mid: Long,
	translationsById: MutableState<Map<Long, String>>,
) {
	// The progress snackbar runs in a child coroutine, and it is cancelled as soon as the
	// translation returns, so coroutineScope does not wait for that snackbar to be dismissed.
	val result = coroutineScope {
		val progress = launch { snackbarHostState.showSnackbar("Перевожу…") }
		viewModel.translateText(text).also { progress.cancel() }
	}
	if (result.isNullOrBlank()) {
		snackbarHostState.showSnackbar("Не удалось перевести")
	} else {
		// A new map is assigned, so observers of the state see the change; an earlier translation
		// stored for the same mid is replaced.
		translationsById.value = translationsById.value + (mid to result)
		snackbarHostState.showSnackbar("Готово")
	}
}
