/*
 * Click action that shows the FAB menu by setting showFabMenu to true.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

class FabMenuOpenAction(
    private val showFabMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() { showFabMenu.value = true }
}
