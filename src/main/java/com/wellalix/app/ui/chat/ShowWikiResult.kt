package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

/**
 * Sets wikiSearching to true while lookupWikipedia runs and back to false when it returns.
 */
internal suspend fun showWikiResult(
	viewModel: ChatViewModel,
	text: String,
	snackbarHostState: SnackbarHostState,
	wikiSearching: MutableState<Boolean>,
	wikiDialog: MutableState<ChatViewModel.WikiResult?>,
) {
	wikiSearching.value = true
	val result = viewModel.lookupWikipedia(text)
	wikiSearching.value = false
	// A null result shows a snackbar; any other result is put in wikiDialog, which then holds it.
	if (result == null) snackbarHostState.showSnackbar("Ничего не найдено") else wikiDialog.value = result
}
