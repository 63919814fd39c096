/*
 * Closes the poll dialog by setting its shared visibility flag to false, with no arguments.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class HidePollDialogAction(
    private val showPollDialogState: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        showPollDialogState.value = false
    }
}
