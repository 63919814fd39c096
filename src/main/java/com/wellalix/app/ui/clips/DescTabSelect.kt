package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

/**
 * Selects the description tab at [idx].
 */
private class DescTabSelect(
    private val idx: Int,
    private val descTab: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // Stores the fixed index captured at construction, so each tab's handler selects only its
        // own tab.
        descTab.value = idx
    }
}
