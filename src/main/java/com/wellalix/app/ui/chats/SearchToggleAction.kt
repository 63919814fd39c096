/*
 * Builds the click handler for the search icon. If search is open or a filter is set, it delegates
 * to clearSearchFilter. Otherwise it opens search, then focuses the field and shows the keyboard.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Тоггл строки поиска — раскрыть/свернуть. */
internal fun searchToggleAction(
    filterActive: Boolean,
    scope: CoroutineScope,
    searchExpanded: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    chatFilter: MutableState<String>,
    searchFocus: FocusRequester
): () -> Unit = {
    val expanded = searchExpanded.value
    if (expanded || filterActive) {
        clearSearchFilter(
            keyboard = keyboard,
            chatFilter = chatFilter,
            searchExpanded = searchExpanded
        )
    } else {
        // The flag is set synchronously, before the coroutine runs.
        searchExpanded.value = true
        scope.launch {
            // Waits 40 ms before requesting focus.
            delay(40)
            // runCatching swallows any exception from requestFocus, so showing the keyboard still
            // runs; a null keyboard is skipped.
            runCatching { searchFocus.requestFocus() }
            keyboard?.show()
        }
    }
}
