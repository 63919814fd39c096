/*
 * Waits 900 milliseconds, then sets the given flag to true.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun armMessageActions(actionsArmed: MutableState<Boolean>) {
    delay(900)
    actionsArmed.value = true
}
