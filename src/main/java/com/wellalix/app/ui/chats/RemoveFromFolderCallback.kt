/*
 * A no-op (Boolean, String) callback whose invoke ignores muted and chatType.
 */
package com.wellalix.app.ui.chats

private object RemoveFromFolderCallback : (Boolean, String) -> Unit {
    override fun invoke(muted: Boolean, chatType: String) {}
}
