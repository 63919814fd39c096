package com.wellalix.app.ui.chats

/**
 * No-op; any action for this event must happen elsewhere.
 */
internal object ChatsScreenLambda5 : () -> Unit { override fun invoke() {} }
