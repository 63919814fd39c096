/*
 * Used as a click handler: it switches openCosmeticAcc to "frames", or to empty if it already is.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ProfileFramesToggle(
    private val openCosmeticAcc: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit { openCosmeticAcc.value = if (openCosmeticAcc.value == "frames") "" else "frames" }
}
