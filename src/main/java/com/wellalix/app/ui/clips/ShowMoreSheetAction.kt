package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

/**
 * Callback that sets the shared showMoreSheet state to true, so composables reading it recompose.
 */
internal class ShowMoreSheetAction(private val showMoreSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showMoreSheet.value = true
    }
}
