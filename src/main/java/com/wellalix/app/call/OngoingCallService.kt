/*
 * Holds a phone-call foreground service and its notification while a call is live. The companion's
 * start passes the title and the video flag, and onStartCommand turns the flag into the text
 * "Видеозвонок" or "Звонок" before going foreground; stop ends the service. callNotification
 * builds the notifications of all three call services: it creates the channel, opens the app's
 * launch activity on tap, marks the notification ongoing in the call category and adds the given
 * buttons in order.
 */
package com.wellalix.app.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.wellalix.app.R

/**
 * Keeps the process (and with it the socket and the call) alive while a call is live, with the
 * ongoing-call notification; [CallStateCollector] starts and stops it.
 */
class OngoingCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
        // The comparison with true makes a null intent count as a voice call.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        val n = callNotification(this, CHANNEL_ONGOING, "Текущий звонок", title, if (video) "Видеозвонок" else "Звонок")
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_VIDEO = "video"
        private const val NOTIFICATION_ID = 7301
        /**
         * Internal so that ScreenShareService can post on the same channel.
         */
        internal const val CHANNEL_ONGOING = "qchat_call_ongoing"

        fun start(context: Context, title: String, video: Boolean) {
            val intent = Intent(context, OngoingCallService::class.java)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_VIDEO, video)
            // A refused foreground start is swallowed, leaving no service and no notification.
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OngoingCallService::class.java))
        }
    }
}

/** A call notification on [channelId] (made here on first use) that opens the app, with [actions] on it. */
internal fun callNotification(
    context: Context, channelId: String, channelName: String, title: String, text: String,
    vararg actions: NotificationCompat.Action,
): Notification {
    val nm = context.getSystemService(NotificationManager::class.java)
    // Called on every build; recreating an existing channel does not change the importance the
    // user already has.
    nm?.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
    // If the package has no launch intent, open is null and tapping the notification does nothing.
    val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    return NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(open)
        .apply { actions.forEach { addAction(it) } }
        .build()
}
