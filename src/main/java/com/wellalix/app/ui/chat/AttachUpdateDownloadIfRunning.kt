package com.wellalix.app.ui.chat

/** Результат загрузки обновления здесь не используется. */
private fun AttachUpdateDownloadIfRunning(isRunning: Boolean, name: String) {
}
