package com.wellalix.app.ui.main

/**
 * No-op callback; all four arguments, including a null username, are ignored.
 */
internal object ChatInfoClickNoOp : Function4<Long, String, String, String?, Unit> {
    override fun invoke(chatId: Long, title: String, type: String, username: String?) = Unit
}
