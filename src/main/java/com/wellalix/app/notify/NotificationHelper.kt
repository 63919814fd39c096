/*
 * Posts chat and story notifications from a cached snapshot of the user's notification settings.
 * The cache is a volatile field, set by updateCachedPrefs or loaded asynchronously by warmPrefs.
 * showMessage filters on that snapshot, picks the ringing or silent channel and builds tap,
 * mark-read and reply PendingIntents aimed at MessageNotifyActionReceiver. It then posts under the
 * chat's tray id and stamps lastNotifiedAt, which wasRecentlyNotified checks against a 30-second
 * window.
 */
package com.wellalix.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.wellalix.app.R
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.NotificationPrefs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Message and story notifications: the channels, one tray entry per chat (id 1000 + chatId, the
 * id UpdatesNotifyCatchup looks for) with reply and mark-read actions, and a short memory of what
 * was shown so the WebSocket and push paths do not both ring for one message.
 */
object NotificationHelper {
    const val CHANNEL_MESSAGES = "qchat_msg_v3"
    /** The silent channel, for posts that should not ring (ClipsViewModel posts to it too). */
    const val CHANNEL_SILENT = "qchat_msg_off_v3"
    const val CHANNEL_STORIES = "qchat_stories"

    /**
     * With this default, a chat notified at t=1,000 ms reads as recent at 20,000 ms but not at
     * 31,000 ms.
     */
    private const val DEFAULT_WINDOW_MS = 30_000L
    /**
     * Maps chatId to the wall-clock millisecond of its last post; entries are overwritten and
     * never removed.
     */
    private val lastNotifiedAt = ConcurrentHashMap<Long, Long>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later warmPrefs calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Read on every post; the settings screen pushes changes here, warmPrefs loads them at start. */
    @Volatile
    private var prefs = NotificationPrefs()

    /**
     * Called before every post, so a post never targets a missing channel; creating an existing id
     * again leaves its importance unchanged.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_SILENT, "Без звука", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_STORIES, "Истории", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun updateCachedPrefs(value: NotificationPrefs) {
        prefs = value
    }

    /**
     * Until this load finishes, posts use the default NotificationPrefs(). If the read fails,
     * runCatching leaves the current value in place.
     */
    fun warmPrefs(context: Context) {
        val app = context.applicationContext
        scope.launch { runCatching { prefs = AppPreferences(app).notificationPrefs.first() } }
    }

    fun wasRecentlyNotified(chatId: Long, withinMs: Long = DEFAULT_WINDOW_MS): Boolean {
        // A chat with no entry counts as not notified.
        val at = lastNotifiedAt[chatId] ?: return false
        return System.currentTimeMillis() - at < withinMs
    }

    /** Marks a chat as just notified (messageId is kept for the caller's logs only). */
    @Suppress("UNUSED_PARAMETER")
    fun rememberNotified(chatId: Long, messageId: Long = 0L) {
        // Runs after the notify attempt even if notify threw, so a failed post still suppresses
        // duplicates for the window.
        lastNotifiedAt[chatId] = System.currentTimeMillis()
    }

    /**
     * Posts or replaces the chat's tray entry, unless the settings turn it off: all notifications,
     * private or group chats, or everything but mentions. Preview off hides the text.
     */
    fun showMessage(
        context: Context,
        chatId: Long,
        title: String,
        body: String,
        chatType: String = "private",
        isMention: Boolean = false,
        messageType: String = "text",
        messageId: Long = 0L,
        canReply: Boolean = true,
    ) {
        val p = prefs
        // Only "group" and "channel" count as group; any other chatType, including an unknown one,
        // follows the private settings.
        val group = chatType == "group" || chatType == "channel"
        // mentionsOnly filters only group chats. A private message passes it, while a group
        // message with isMention=false is dropped.
        if (!p.enabled || (group && !p.groupsEnabled) || (!group && !p.privateEnabled) || (p.mentionsOnly && group && !isMention)) return
        // Returning here skips rememberNotified, so a later path can still try to post.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        ensureChannels(context)
        val sound = if (group) p.soundGroups else p.soundMessages
        val text = if (p.preview) body else "Новое сообщение"
        val builder = NotificationCompat.Builder(context, if (sound) CHANNEL_MESSAGES else CHANNEL_SILENT)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(if (messageType == "group_call") NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, chatId))
        // Actions need a real chat; chatId 0 gets only the tap that opens the app.
        if (chatId > 0L) {
            // Mark-read is immutable because nothing is added to it. Reply must be mutable so the
            // system can put the typed RemoteInput text into the intent.
            builder.addAction(0, "Прочитано", action(context, MessageNotifyActionReceiver.ACTION_MARK_READ, chatId, messageId, mutable = false))
            if (canReply) {
                val input = RemoteInput.Builder(MessageNotifyActionReceiver.KEY_TEXT_REPLY).setLabel("Ответ").build()
                builder.addAction(
                    NotificationCompat.Action.Builder(0, "Ответить", action(context, MessageNotifyActionReceiver.ACTION_REPLY, chatId, messageId, mutable = true))
                        .addRemoteInput(input).build(),
                )
            }
        }
        // Reusing the chat's tray id replaces its earlier entry. runCatching drops any exception
        // from notify, such as a missing permission.
        runCatching { NotificationManagerCompat.from(context).notify(trayId(chatId), builder.build()) }
        rememberNotified(chatId, messageId)
    }

    fun showStory(context: Context, userId: Long, title: String, body: String) {
        if (!prefs.enabled || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        ensureChannels(context)
        val n = NotificationCompat.Builder(context, CHANNEL_STORIES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, 0L))
            .build()
        // Story ids start at 500,000, which keeps them apart from chat tray ids while chatId stays
        // below 499,000.
        runCatching { NotificationManagerCompat.from(context).notify((STORY_BASE + userId).toInt(), n) }
    }

    fun cancelChatMessages(context: Context, chatId: Long) {
        NotificationManagerCompat.from(context).cancel(trayId(chatId))
    }

    private const val STORY_BASE = 500_000L

    /**
     * Example: chatId 42 gives 1042; toInt keeps only the low 32 bits of larger sums.
     */
    private fun trayId(chatId: Long) = (1000 + chatId).toInt()

    private fun openApp(context: Context, chatId: Long): PendingIntent? {
        // Without a launch intent this returns null, and the notification then has no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        launch.putExtra(MessageNotifyActionReceiver.EXTRA_CHAT_ID, chatId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the tray id as request code gives each chat its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another chat's chat-id extra.
        return PendingIntent.getActivity(context, trayId(chatId), launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun action(context: Context, name: String, chatId: Long, messageId: Long, mutable: Boolean): PendingIntent {
        val intent = Intent(context, MessageNotifyActionReceiver::class.java).setAction(name)
            .putExtra(MessageNotifyActionReceiver.EXTRA_CHAT_ID, chatId)
            .putExtra(MessageNotifyActionReceiver.EXTRA_MESSAGE_ID, messageId)
            .putExtra(MessageNotifyActionReceiver.EXTRA_NOTIFY_ID, trayId(chatId))
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
        // For chatId 42, mark-read gets request code 2084 and reply gets 2085, so the two actions
        // never share a PendingIntent.
        return PendingIntent.getBroadcast(context, trayId(chatId) * 2 + if (mutable) 1 else 0, intent, flags)
    }
}
