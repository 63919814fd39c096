/*
 * Used as a click handler: it switches openCosmeticAcc to "theme", or to empty if it already is.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ProfileAccentsToggle(
    private val openCosmeticAcc: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit { openCosmeticAcc.value = if (openCosmeticAcc.value == "theme") "" else "theme" }
}
