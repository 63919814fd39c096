/*
 * Ties the app's presence flag to the process foreground state. install registers this singleton
 * once as an observer of ProcessLifecycleOwner and forwards chat open and leave events into
 * ActiveChatTracker. onStart cancels any pending offline switch, marks the app foreground,
 * reconnects the socket and, if logged in, refreshes the push token and resyncs chats. onStop
 * starts a delayed job that turns presence off, unless the app has come back or a live call is
 * running; during a call it polls until the call ends. appContext is set before the observer is
 * added, so the callbacks can use it.
 */
package com.wellalix.app.notify

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Follows the process foreground/background state to control presence.
 * Goes offline after a grace delay when leaving the foreground — unless a live call is active.
 */
@Singleton
class PresenceLifecycle @Inject constructor(
    private val wsClient: WebSocketClient,
    private val tokenStorage: TokenStorage,
    private val chatRepo: ChatRepository,
) : DefaultLifecycleObserver {

    /**
     * Main.immediate keeps the flag and offlineJob updates on the main thread with the lifecycle
     * callbacks, and SupervisorJob stops one failed child from cancelling the collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Stops a second install call from adding the observer and the collectors again.
     */
    private var installed = false
    /**
     * The pending delayed offline switch, kept so that onStart or a later onStop can cancel it.
     */
    private var offlineJob: Job? = null
    private lateinit var appContext: Context

    fun install(context: Context) {
        if (installed) return
        installed = true
        appContext = context.applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // The chat on screen gets no notifications, and its posted ones go
        scope.launch {
            MessageSyncBus.chatOpened.collect { ActiveChatTracker.setOpen(it); NotificationHelper.cancelChatMessages(appContext, it) }
        }
        // Clears the open chat only when the left chat is the one recorded as open, so a late
        // leave event for an older chat keeps a newer one open.
        scope.launch { MessageSyncBus.chatLeft.collect { if (ActiveChatTracker.openChatId == it) ActiveChatTracker.setOpen(null) } }
        // In case observer is installed while already started.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            goOnline()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // Returning within the grace period cancels the pending offline switch, so presence never
        // drops.
        offlineJob?.cancel()
        offlineJob = null
        ActiveChatTracker.appInForeground = true
        goOnline()
        scope.launch(Dispatchers.IO) {
            val loggedIn = try {
                // first() reads the login state once, and any error counts as logged out.
                tokenStorage.isLoggedIn().first()
            } catch (_: Throwable) {
                false
            }
            if (!loggedIn) return@launch
            PushBootstrap.refreshFcmToken(chatRepo)
            chatRepo.syncForeground(ActiveChatTracker.openChatId)
            MessageSyncBus.requestChatList()
            ActiveChatTracker.openChatId?.let { MessageSyncBus.requestMessages(it) }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        ActiveChatTracker.appInForeground = false
        offlineJob?.cancel()
        // Example: leaving at 0 s and returning at 15 s cancels this job before the 20 000 ms
        // delay ends, so presence stays on.
        offlineJob = scope.launch {
            delay(OFFLINE_GRACE_MS)
            // Second guard, in case the foreground flag came back without this job being
            // cancelled.
            if (ActiveChatTracker.appInForeground) return@launch
            if (!ActiveCallTracker.isLiveCall()) {
                Log.i(TAG, "App backgrounded — going offline for presence")
                wsClient.setPresenceAllowed(false)
                return@launch
            }
            Log.i(TAG, "App backgrounded but live call — keeping WebSocket")
            // Polls every 2 s and exits when the call ends or the app returns.
            while (ActiveCallTracker.isLiveCall() && !ActiveChatTracker.appInForeground) {
                delay(2_000)
            }
            // Turns presence off only when the loop ended because the call finished while still in
            // the background.
            if (!ActiveChatTracker.appInForeground && !ActiveCallTracker.isLiveCall()) {
                Log.i(TAG, "Call ended in background — going offline for presence")
                wsClient.setPresenceAllowed(false)
            }
        }
    }

    private fun goOnline() {
        scope.launch(Dispatchers.IO) {
            val loggedIn = try {
                tokenStorage.isLoggedIn().first()
            } catch (_: Throwable) {
                false
            }
            if (!loggedIn) return@launch
            // With no stored access token, nothing is connected and the presence flag is left
            // unchanged.
            val s = tokenStorage.getAccessToken() ?: return@launch
            // Presence is re-enabled before connecting, undoing any earlier
            // setPresenceAllowed(false) from onStop.
            wsClient.setPresenceAllowed(true)
            wsClient.ensureConnected(s)
            try {
                // A failure to start the service is ignored, because the connection has already
                // been requested above.
                appContext.startService(Intent(appContext, QchatWsService::class.java))
            } catch (_: Throwable) {
            }
        }
    }

    companion object {
        private const val TAG = "QchatPresence"
        /** Grace period before going offline after the app leaves the foreground. */
        const val OFFLINE_GRACE_MS = 20_000L
    }
}
