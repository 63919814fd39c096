package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

/**
 * View-once flag action: as a switch callback it stores the new flag, as a button it flips it.
 */
internal class ViewOnceToggle(
    private val viewOnce: MutableState<Boolean>,
) : (Boolean) -> Unit, () -> Unit {
    override fun invoke(p1: Boolean) {
        viewOnce.value = p1
    }

    /**
     * Reads the current flag, then writes its negation.
     */
    override fun invoke() {
        writeViewOnce(viewOnce, !readViewOnce(viewOnce))
    }
}
