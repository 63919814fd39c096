/*
 * Runs as a media-projection foreground service for as long as the screen is shared, started and
 * stopped through the companion object. Its notification uses the ongoing-call channel but its own
 * id, 7302, so it does not replace the call notification (7301) or the ring notification (7303).
 */
package com.wellalix.app.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** The media-projection foreground service that Android requires while the screen is shared in a call. */
class ScreenShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = callNotification(this, OngoingCallService.CHANNEL_ONGOING, "Текущий звонок", "Демонстрация экрана", "Экран виден собеседнику")
        // The media-projection type differs from the phone-call type that the other call services
        // use.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 7302

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ScreenShareService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenShareService::class.java))
        }
    }
}
