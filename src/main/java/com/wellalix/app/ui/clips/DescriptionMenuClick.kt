/*
 * Handles the description menu item: it closes the more sheet, resets the description's initial
 * tab to 0, then shows the description.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DescriptionMenuClick(
    private val showMoreSheet: MutableState<Boolean>,
    private val descInitialTab: MutableIntState,
    private val showDesc: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowMoreSheet(showMoreSheet, false)
        setDescInitialTab(descInitialTab, 0)
        setShowDesc(showDesc, true)
    }
}
