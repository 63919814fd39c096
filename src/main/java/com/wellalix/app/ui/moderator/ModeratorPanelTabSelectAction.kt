/*
 * Switches the moderator panel to the tab at a fixed index and closes the menu, both within the
 * same invoke call.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ModeratorPanelTabSelectAction(
    private val index: Int,
    private val tab: MutableIntState,
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The tab index and the menu flag are separate Compose states, so both writes are needed.
        setTab(tab, index)
        setMenuOpen(menuOpen, false)
    }
}
