/*
 * Rings for an incoming call as a phone-call foreground service. The companion's start records the
 * call id as the ringing one and starts the service with the call's extras. Each onStartCommand
 * rebuilds the notification with decline and answer buttons that broadcast the call id to
 * IncomingCallActionReceiver, goes foreground and starts the ringtone unless it is already
 * playing. The companion's stop ends the service only for the recorded id, and onDestroy silences
 * the ringtone.
 */
package com.wellalix.app.call

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Rings for a call that came by push while no call screen is up: the ringtone and the
 * incoming-call notification, until the call is answered, declined or ends ([stop]).
 */
class IncomingCallRingService : Service() {
    /**
     * Null until the first start command; later start commands reuse it, so a second ring request
     * does not start a second ringtone.
     */
    private var ringtone: CallRingtone? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getLongExtra(EXTRA_CALL_ID, 0L) ?: 0L
        // Decline is added before answer, which sets their order on the notification.
        val n = callNotification(
            this, CHANNEL_RING, "Входящие звонки",
            intent?.getStringExtra(EXTRA_TITLE).orEmpty(), intent?.getStringExtra(EXTRA_BODY).orEmpty(),
            action(IncomingCallActionReceiver.ACTION_DECLINE, "Отклонить", callId),
            action(IncomingCallActionReceiver.ACTION_ANSWER, "Ответить", callId),
        )
        // A service started with startForegroundService has to call startForeground promptly, so
        // this happens on every start command.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        if (ringtone == null) ringtone = CallRingtone(this).also { it.start() }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    /** A notification button that hands [callId] to [IncomingCallActionReceiver] as [name]. */
    private fun action(name: String, label: String, callId: Long): NotificationCompat.Action {
        val intent = Intent(this, IncomingCallActionReceiver::class.java).setAction(name)
            .putExtra(IncomingCallActionReceiver.EXTRA_CALL_ID, callId)
        // Using the action name's hash as the request code keeps the decline and answer
        // PendingIntents separate. Otherwise FLAG_UPDATE_CURRENT would overwrite one with the
        // other. A later ring replaces the call id in the same action's extras.
        val pending = PendingIntent.getBroadcast(this, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Icon 0 means the button shows only its label.
        return NotificationCompat.Action.Builder(0, label, pending).build()
    }

    override fun onDestroy() {
        // Stops the sound before the service is torn down; clearing the field lets a new instance
        // start afresh.
        ringtone?.stop()
        ringtone = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_VIDEO = "video"
        private const val CHANNEL_RING = "qchat_call_ring"
        private const val NOTIFICATION_ID = 7303

        /**
         * Written by start and read by stop, possibly on different threads, so reads always see
         * the latest id.
         */
        @Volatile
        private var ringingCallId = 0L

        fun start(context: Context, callId: Long, title: String, body: String, isVideo: Boolean) {
            ringingCallId = callId
            val intent = Intent(context, IncomingCallRingService::class.java)
                .putExtra(EXTRA_CALL_ID, callId).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body).putExtra(EXTRA_VIDEO, isVideo)
            // Failures are swallowed, for example when the platform refuses a foreground start;
            // ringingCallId stays set in that case.
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        /** Stops the ring for [callId]; a stop for another call leaves the ring alone. */
        fun stop(context: Context, callId: Long) {
            // 0 means nothing is ringing. Example: while call 42 rings, stop(41) returns early,
            // and stop(42) clears the id and stops the service. stop(0) never stops anything.
            if (ringingCallId == 0L || ringingCallId != callId) return
            ringingCallId = 0L
            context.stopService(Intent(context, IncomingCallRingService::class.java))
        }
    }
}
