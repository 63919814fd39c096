package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class ViewOnceToggle(
    private val viewOnceDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads the current flag, then writes its negation.
     */
    override fun invoke() {
        writeViewOnce(viewOnceDelegate, !readViewOnce(viewOnceDelegate))
    }
}
