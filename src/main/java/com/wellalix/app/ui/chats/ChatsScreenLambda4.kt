package com.wellalix.app.ui.chats

/**
 * Empty callback: invoking it has no effect and returns immediately.
 */
internal object ChatsScreenLambda4 : () -> Unit { override fun invoke() {} }
