/*
 * A callback holding the shared tab state, which invoke sets to "CHATS" on every call.
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState

private class CallsBackToChats(
    private val tab: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        tab.value = "CHATS"
    }
}
