/*
 * Suppresses a chat's message notification only while the app is in the foreground and that chat
 * is open.
 */
package com.wellalix.app.notify

/** 应用在前台且用户正在查看该会话时，不弹系统消息通知。 */
object ActiveChatTracker {
    @Volatile
    var openChatId: Long? = null
        private set

    @Volatile
    var appInForeground: Boolean = false

    fun shouldSuppressNotification(chatId: Long): Boolean {
        // Ids of zero or below never match, so they are never suppressed.
        if (chatId <= 0L) return false
        return appInForeground && openChatId == chatId
    }

    fun setOpen(chatId: Long?) {
        openChatId = chatId
    }
}
