/*
 * Posts a catch-up system notification for the newest unread "update" message in the private chat
 * with the official updates account. maybeNotify runs a chain of early exits: wrong message type,
 * read chat, suppressed chat, already handled id, recent or visible notification, or a message
 * that is still too fresh. The highest handled message id is kept in SharedPreferences through
 * remember. A message whose id is at or below that stored id is never shown again.
 */
package com.wellalix.app.notify

import android.app.NotificationManager
import android.content.Context
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.components.OfficialAccounts
import com.wellalix.app.update.ApkUpdateOfferStore
import java.time.Instant

/**
 * Показывает системное уведомление для непрочитанного сообщения update от официального аккаунта
 * обновлений, если оно ещё не было показано.
 */
object UpdatesNotifyCatchup {
    private const val PREFS = "qchat_updates_catchup"
    private const val KEY_LAST_MSG = "last_notified_msg_id"
    private const val LIVE_GRACE_MS = 8_000L

    fun maybeNotify(context: Context, chats: List<ChatDto>, currentUserId: Long) {
        // A non-positive user id is treated as no signed-in user, so nothing is read or stored.
        if (currentUserId <= 0) return
        val dm = chats.firstOrNull { chat ->
            chat.type == "private" &&
                chat.members.any { it.id != currentUserId && OfficialAccounts.isUpdates(it) }
        } ?: return
        val last = dm.lastMessage ?: return
        if (last.type != "update") return
        // Cases that skip showing still record the id, so a later call does not notify for this
        // message.
        if (dm.unreadCount <= 0) {
            remember(context, last.id)
            return
        }
        if (ActiveChatTracker.shouldSuppressNotification(dm.id)) {
            remember(context, last.id)
            return
        }
        val prev = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_MSG, 0L)
        // Example: with a stored id of 42, a last message id of 42 or lower returns here.
        if (last.id <= prev) return
        if (NotificationHelper.wasRecentlyNotified(dm.id)) {
            remember(context, last.id)
            return
        }
        if (trayAlreadyShows(context, dm.id)) {
            remember(context, last.id)
            return
        }
        // A fresh message returns without recording its id, so a later call can still notify it if
        // nothing else has.
        if (isFresh(last.createdAt)) return

        val body = MessagePreview.format(
            context,
            last.type,
            last.body,
            last.isEncrypted
        )
        NotificationHelper.showMessage(
            context = context,
            chatId = dm.id,
            title = OfficialAccounts.updatesTitle(),
            body = body,
            chatType = "private",
            canReply = false,
            messageType = "update",
            messageId = last.id
        )
        // Any failure in the refresh request is swallowed, so remember still runs.
        runCatching { ApkUpdateOfferStore.from(context).requestRefresh() }
        remember(context, last.id)
    }

    private fun trayAlreadyShows(context: Context, chatId: Long): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // Looks for an active notification whose id is 1000 plus the chat id; for example, chat 5
        // maps to id 1005.
        val id = (1000 + chatId).toInt()
        return manager.activeNotifications.any { it.id == id }
    }

    /** Сообщение моложе LIVE_GRACE_MS считается свежим и здесь не показывается. */
    private fun isFresh(createdAt: String?): Boolean {
        if (createdAt.isNullOrBlank()) return false
        val ms = runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrNull()
            ?: return false
        // Example: a message created 3 s ago gives 3000 < 8000 and counts as fresh. A missing or
        // unparseable timestamp counts as not fresh.
        return System.currentTimeMillis() - ms < LIVE_GRACE_MS
    }

    private fun remember(context: Context, messageId: Long) {
        if (messageId <= 0L) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored id only ever increases, and ids of zero or below are ignored.
        if (messageId > prefs.getLong(KEY_LAST_MSG, 0L)) {
            prefs.edit().putLong(KEY_LAST_MSG, messageId).apply()
        }
    }
}
