/*
 * Clears the pending confirmation only when not busy. busy is a snapshot taken at construction.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

internal class StarsPayMethodCloseIfIdle(
    private val busy: Boolean,
    private val pendingConfirm: MutableState<StarsPayMethodKind?>,
) : () -> Unit {
    override fun invoke() {
        if (!busy) {
            pendingConfirm.value = null
        }
    }
}
