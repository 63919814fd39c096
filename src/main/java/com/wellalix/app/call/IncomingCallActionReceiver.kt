/*
 * Handles the answer and decline buttons of an incoming-call notification. Each broadcast is
 * checked for an action and a positive call id, then kept alive with goAsync while a coroutine on
 * the main dispatcher does the work. Answer first makes sure the call manager tracks the call,
 * then opens the incoming-call screen with auto-answer extras. Decline asks the server for the
 * call and declines only while it is still ringing.
 */
package com.wellalix.app.call

import android.content.Context
import android.content.Intent
import android.util.Log

import com.wellalix.app.data.repository.ChatRepository

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@AndroidEntryPoint
class IncomingCallActionReceiver : Hilt_IncomingCallActionReceiver() {
    @Inject lateinit var callManager: CallManager
    @Inject lateinit var chatRepo: ChatRepository
    /**
     * SupervisorJob keeps one failed launch from cancelling later broadcasts' coroutines on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onReceive(context: Context, intent: Intent?) {
        // super must run first so Hilt injects the fields before they are used.
        super.onReceive(context, intent)
        if (intent == null) return
        val action = intent.action ?: return

        // A missing extra reads as 0, which the next check rejects.
        val callId = intent.getLongExtra(EXTRA_CALL_ID, 0)
        if (callId <= 0) return
        // The broadcast stays alive past onReceive until finish is called, which the finally block
        // does on every path.
        val pending = goAsync()
        scope.launch {
            try {
                when (action) {
                    ACTION_ANSWER -> {
                        ensureHydrated(callId)
                        context.startActivity(Intent(context, IncomingCallActivity::class.java).apply {
                            // NEW_TASK is needed to start an activity from a receiver context; the
                            // other flags bring an existing screen to the front rather than
                            // stacking another.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            putExtra("incomingCallId", callId)
                            putExtra("incomingCallId", callId)
                            putExtra("callId", callId)
                            putExtra("autoAnswer", true)
                            putExtra("openCalls", true)
                        })
                    }

                    ACTION_DECLINE -> {
                        // A failed request yields null, so the decline is skipped.
                        val dto = withContext(Dispatchers.IO) { chatRepo.getCall(callId).getOrNull() }
                        // Skips calls no longer ringing, so a call already answered or ended is
                        // not declined.
                        if (dto?.status == "ringing") {
                            callManager.declineIncomingById(callId)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged, so the notification action fails quietly.
                Log.w(TAG, "action $action failed: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    // Restores the call from the notification and waits briefly until the call manager tracks it.
    private suspend fun ensureHydrated(callId: Long) {
        if (callManager.isHandlingCall(callId)) return
        callManager.hydrateFromNotification(callId)
        // Caps the whole wait at 8000 ms; on timeout it returns null and answering goes ahead
        // anyway.
        withTimeoutOrNull(8000) {
            callManager.uiState.first {
                it == CallUiState.Incoming || it == CallUiState.Idle
            }
            // Polls up to 20 times every 200 ms, about 4 s, and stops early once the call is
            // tracked.
            repeat(20) {
                if (callManager.isHandlingCall(callId)) return@withTimeoutOrNull
                delay(200)
            }
        }
    }

    companion object {
        private const val TAG = "IncomingCallAction"
        const val ACTION_ANSWER = "com.wellalix.app.call.ANSWER"
        const val ACTION_DECLINE = "com.wellalix.app.call.DECLINE"
        const val EXTRA_CALL_ID = "callId"
    }
}
