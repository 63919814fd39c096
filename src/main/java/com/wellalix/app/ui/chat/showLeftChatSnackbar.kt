/*
 * Shows the snackbar confirming a leave, worded for a channel when effectiveIsChannel is true and
 * for a group otherwise.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLeftChatSnackbar(
    snackbarHostState: SnackbarHostState,
    effectiveIsChannel: Boolean,
) {
    snackbarHostState.showSnackbar(if (effectiveIsChannel) "Вы отписались" else "Вы вышли из группы")
}
