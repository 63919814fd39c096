package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.composerImeNavPadding
import com.wellalix.app.ui.components.rememberComposerImeBottomPadding

/*
 * The window is edge-to-edge, so the chat lifts its composer over the keyboard itself
 * (ComposerInsets). The insets are read in these small scopes: each layout pass of the window
 * recomposes them, and only them.
 */

/** The composer's column, over the keyboard when it is open, else over the navigation bar. */
@Composable
internal fun ComposerColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).composerImeNavPadding(), content = content)
}

/** The keyboard opening keeps the newest message in view when the list was near it. */
@Composable
internal fun ScrollToLatestOnKeyboard(listState: LazyListState, messages: State<List<MessageDto>>) {
    val imeBottom = rememberComposerImeBottomPadding()
    LaunchedEffect(imeBottom) { scrollToLatestWhenNearBottom(imeBottom, listState, messages) }
}
