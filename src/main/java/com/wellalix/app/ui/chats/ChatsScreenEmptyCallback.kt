/*
 * Singleton no-argument function whose invoke does nothing and returns Unit.
 */
package com.wellalix.app.ui.chats

internal object ChatsScreenEmptyCallback : () -> Unit { override fun invoke() {} }
