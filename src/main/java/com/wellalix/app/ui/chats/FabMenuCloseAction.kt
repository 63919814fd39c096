/*
 * Click action that hides the FAB menu by setting showFabMenu to false.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

class FabMenuCloseAction(
    private val showFabMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() { showFabMenu.value = false }
}
