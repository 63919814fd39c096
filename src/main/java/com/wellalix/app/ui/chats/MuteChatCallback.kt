/*
 * A no-op (Boolean, String) callback whose invoke ignores both muted and chatType.
 */
package com.wellalix.app.ui.chats

private object MuteChatCallback : (Boolean, String) -> Unit {
    override fun invoke(muted: Boolean, chatType: String) {}
}
