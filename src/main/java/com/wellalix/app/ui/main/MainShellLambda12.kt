package com.wellalix.app.ui.main

/**
 * Accepts a timestamp and chat id but discards both without any effect.
 */
internal object MainShellLambda12 : Function2<Long, String, Unit> {
    override fun invoke(timestamp_: Long, chatId_: String) = Unit
}
