/*
 * Closes the moderator panel menu by writing false into the shared menuOpen state when invoked.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class ModeratorPanelMenuCloseAction(
    private val menuOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setMenuOpen(menuOpen, false)
    }
}
