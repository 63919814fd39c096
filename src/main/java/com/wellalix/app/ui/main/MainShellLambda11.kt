package com.wellalix.app.ui.main

/**
 * Ignores both the timestamp and the chat id; calling it has no effect.
 */
internal object MainShellLambda11 : Function2<Long, String, Unit> {
    override fun invoke(timestamp_: Long, chatId_: String) = Unit
}
