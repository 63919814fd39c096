/*
 * Sets up push and the socket after login: it uploads the public key from E2ECrypto.ensureKeyPair,
 * registers the current FCM token through the repository, and starts QchatWsService. Each step
 * catches its own failure, so one failing step does not block the next. PresenceLifecycle also
 * calls refreshFcmToken on every foreground start, and stopPushService stops the same service.
 */
package com.wellalix.app.notify

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.wellalix.app.crypto.E2ECrypto
import com.wellalix.app.data.repository.ChatRepository
import kotlinx.coroutines.tasks.await

/**
 * After a successful login: upload the public key, register the FCM token and start the background socket service.
 */
object PushBootstrap {
    private const val TAG = "QchatPush"

    suspend fun afterLogin(context: Context, chatRepo: ChatRepository) {
        try {
            E2ECrypto.ensureKeyPair(context).let { chatRepo.upsertPublicKey(it) }
        } catch (_: Throwable) {
        }
        refreshFcmToken(chatRepo)
        try {
            context.startService(Intent(context, QchatWsService::class.java))
        } catch (_: Throwable) {
        }
    }

    suspend fun refreshFcmToken(chatRepo: ChatRepository) {
        try {
            // await suspends until the Firebase task completes; any failure, including a null
            // token, goes to the catch below and is only logged.
            val token = FirebaseMessaging.getInstance().token.await()!!
            if (token.isBlank()) {
                Log.w(TAG, "FCM token empty")
                return
            }
            // A failed registration counts as false, and ok is only logged, so nothing here
            // retries.
            val ok = chatRepo.registerDeviceToken(token).getOrDefault(false)
            // Only the token length is logged, not the token itself.
            Log.i(TAG, "FCM token registered ok=$ok len=${token.length}")
        } catch (e: Throwable) {
            Log.w(TAG, "FCM register failed: ${e.message}")
        }
    }

    fun stopPushService(context: Context) {
        try {
            context.stopService(Intent(context, QchatWsService::class.java))
        } catch (_: Throwable) {
        }
    }
}
