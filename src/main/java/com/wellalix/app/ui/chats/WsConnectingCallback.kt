/*
 * Suspend predicate that is true only for foreground true and connected false: (true, false) gives
 * true, and every other pair gives false.
 */
package com.wellalix.app.ui.chats

internal object WsConnectingCallback : suspend (Boolean, Boolean) -> Boolean {
    override suspend fun invoke(foreground: Boolean, connected: Boolean): Boolean =
        foreground && !connected
}
