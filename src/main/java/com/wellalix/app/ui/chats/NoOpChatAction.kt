/*
 * Singleton no-argument callback whose invoke does nothing and returns Unit.
 */
package com.wellalix.app.ui.chats

private object NoOpChatAction : () -> Unit {
    override fun invoke() = Unit
}
