package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

class FabSearchAction(
    private val onSearchClick: () -> Unit,
    private val showFabMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Closes the menu first, then runs onSearchClick. The other two menu actions use the same
     * order.
     */
    override operator fun invoke() { showFabMenu.value = false; onSearchClick() }
}
