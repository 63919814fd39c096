/*
 * Returns a callback that hides the leave confirmation by clearing its flag.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun dismissLeaveConfirm(showLeaveConfirm: MutableState<Boolean>): () -> Unit =
    { showLeaveConfirm.value = false }
