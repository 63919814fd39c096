/*
 * A callback that writes "CHATS" into the tab state it was built with, whatever that state held
 * before.
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState

private class ContactsBackToChats(
    private val tab: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        tab.value = "CHATS"
    }
}
