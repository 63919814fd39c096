/*
 * Builds the success callback that runs after leaving a chat.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The snackbar is launched, not awaited, so onLeftChat runs at once without waiting for the
 * snackbar to close.
 */
internal fun leftChatAction(
    scope: CoroutineScope,
    onLeftChat: () -> Unit,
    snackbarHostState: SnackbarHostState,
    effectiveIsChannel: Boolean,
): () -> Unit = {
    scope.launch { showLeftChatSnackbar(snackbarHostState, effectiveIsChannel) }
    onLeftChat()
}
