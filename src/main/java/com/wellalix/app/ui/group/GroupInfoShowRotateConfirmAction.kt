/*
 * Returns a handler that sets the given flag to true; nothing here sets it back to false.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

fun GroupInfoShowRotateConfirmAction(showRotateInviteConfirmDelegate: MutableState<Boolean>): () -> Unit {
    return { showRotateInviteConfirmDelegate.value = true }
}
