/*
 * Renders the call from two CallManager flows and can answer it on arrival. The "autoAnswer" extra
 * is checked in onCreate and again on every new intent. A remembered flag records that the call
 * was live at least once. When the call stops being live after that, the activity finishes itself.
 * Until the call first becomes live, a black row offers retry and decline for the notification's
 * callId.
 */
package com.wellalix.app.call

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.call.CallOverlay
import com.wellalix.app.ui.theme.QchatTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The call screen that the incoming-call notification's answer action opens
 * ([IncomingCallActionReceiver]), over the lock screen. "autoAnswer" answers the call as it opens;
 * a call that could not be restored offers a retry and a decline. The screen closes when the call ends.
 */
@AndroidEntryPoint
class IncomingCallActivity : Hilt_IncomingCallActivity() {
    @Inject lateinit var callManager: CallManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with setTurnScreenOn, lets the screen appear and wake the display while the
        // device is locked.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Runs after super.onCreate, so callManager is already injected; answering happens before
        // the first composition.
        answerIfAsked(intent)
        setContent {
            QchatTheme {
                val ui by callManager.uiState.collectAsState()
                val call by callManager.active.collectAsState()
                // Both must hold: a null active call or an Idle UI state both count as not live.
                val live = call != null && ui != CallUiState.Idle
                // Latches true in composition and is never reset, so the fallback row can appear
                // only before the call has been live once.
                var shown by remember { mutableStateOf(false) }
                if (live) shown = true
                // Keyed on both values; for example, live going from true to false while shown is
                // true finishes the activity.
                LaunchedEffect(live, shown) { if (shown && !live) finish() }
                if (live) {
                    CallOverlay(callManager)
                } else if (!shown) {
                    // A missing extra gives 0L, and that value is passed to both buttons.
                    val callId = intent.getLongExtra("callId", 0L)
                    Row(
                        Modifier.fillMaxSize().background(Color.Black),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // If the retry makes the call active with a non-Idle state, live becomes
                        // true and the overlay replaces this row.
                        TextButton(onClick = { callManager.hydrateFromNotification(callId) }, content = hydrateCallRetryLabel)
                        // Declines by id and finishes at once, without waiting for the flows to
                        // change.
                        IconButton(
                            onClick = { callManager.declineIncomingById(callId); finish() },
                            modifier = Modifier.size(64.dp).background(Color(0xFFE53935), CircleShape),
                            content = declineCallIcon,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent, such as callId for the fallback
        // row, see the newest extras.
        setIntent(intent)
        answerIfAsked(intent)
    }

    private fun answerIfAsked(intent: Intent) {
        // An absent extra counts as false, so only an explicit request answers the call.
        if (intent.getBooleanExtra("autoAnswer", false)) callManager.acceptIncoming()
    }
}
