/*
 * Click action that closes the FAB menu by clearing showFabMenu, then runs the given
 * create-channel callback.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

class FabCreateChannelAction(
    private val onCreateChannelClick: () -> Unit,
    private val showFabMenu: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() { showFabMenu.value = false; onCreateChannelClick() }
}
