/*
 * Stateless singleton that implements (Long) -> Unit, so it can be passed directly as a callback.
 */
package com.wellalix.app.ui.chats

internal object ReplyAnnouncementCallback : (Long) -> Unit {
    override fun invoke(id: Long) {}
}
