/*
 * Toggles the shared cosmetics accordion key between "theme" and empty, which closes any other
 * open section.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal fun profileThemeToggleAction(
    openCosmeticAcc: MutableState<String>
): () -> Unit = {
    openCosmeticAcc.value = if (openCosmeticAcc.value == "theme") "" else "theme"
}
