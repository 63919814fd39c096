/*
 * Flips showQr on each call, so repeated taps alternate between showing and hiding the QR code.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

internal class InviteSheetToggleQr(
    private val showQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                                            showQr.value = !showQr.value
    }
}
