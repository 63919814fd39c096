package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

/** Qubi rejim panelini ochadi/yopadi. Creative rejimda ochilganda o‘lcham paneli ham ochiladi, yopilganda yopiladi. */
internal class ModeOpenToggleAction(
    private val modeOpen: MutableState<Boolean>,
    private val photoSizeOpen: MutableState<Boolean>,
    private val modeId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        modeOpen.value = !modeOpen.value
        // Closing always closes the size panel; opening shows it only in creative mode.
        if (!modeOpen.value) photoSizeOpen.value = false
        else if (modeId.value == "creative") photoSizeOpen.value = true
    }
}
