/*
 * Callback object that, when invoked, passes its stored emoji to onReact.
 */
package com.wellalix.app.ui.chat

internal class MessageActionMenuReactAction(
    private val onReact: (String) -> Unit,
    private val emoji: String
) : () -> Unit {
    override fun invoke() {
        onReact(emoji)
    }
}
