/*
 * Singleton no-argument function that ignores each call, returning Unit without effect.
 */
package com.wellalix.app.ui.chats

internal object ChatsScreenIgnoredEvent : () -> Unit { override fun invoke() {} }
