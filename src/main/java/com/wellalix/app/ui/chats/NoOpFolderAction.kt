/*
 * Singleton no-op callback, separate from NoOpChatAction but identical in behaviour.
 */
package com.wellalix.app.ui.chats

private object NoOpFolderAction : () -> Unit {
    override fun invoke() = Unit
}
