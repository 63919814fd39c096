/*
 * Draws a full-screen group-call overlay from the controller's uiState, active and error flows,
 * and draws nothing while the state is Idle or there is no active call. While the state is Active
 * and a connection time exists, an effect rewrites a mm:ss timer every second from connectedAtMs.
 * Participants show as wrapping tiles, and a bottom row of GroupCallRoundButton instances calls
 * back into the controller to toggle the mic or speaker, or to end or leave the call. Visual state
 * such as button colours and icons comes from the current ActiveGroupCall on each recomposition.
 */
package com.wellalix.app.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.call.ActiveGroupCall
import com.wellalix.app.call.GroupCallController
import com.wellalix.app.call.GroupCallUiState
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.theme.brandAccent

import kotlinx.coroutines.delay

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GroupCallOverlay(groupCallController: GroupCallController) {
    // Each flow is collected on its own, and any emission from any of the three recomposes the
    // overlay.
    val uiState by groupCallController.uiState.collectAsState()
    val active by groupCallController.active.collectAsState()
    val error by groupCallController.error.collectAsState()

    // A local copy of the delegated property lets Kotlin smart-cast call to non-null after the
    // check below.
    val call = active
    // Returning here means KeepCallScreenOn and the timer state are only composed while an overlay
    // is actually shown.
    if (uiState == GroupCallUiState.Idle || call == null) return

    KeepCallScreenOn()

    val timerText = remember { mutableStateOf("") }
    // Keyed on uiState and connectedAtMs, so a change to either cancels and restarts the effect;
    // cancellation or leaving composition is the only way out of the endless loop below.
    LaunchedEffect(uiState, call.connectedAtMs) {
        val start = call.connectedAtMs
        // Any state other than Active, or a missing connection time, clears the text instead of
        // showing a stale count.
        if (uiState != GroupCallUiState.Active || start == null) {
            timerText.value = ""
            return@LaunchedEffect
        }
        while (true) {
            // Elapsed time is recomputed from the wall clock each tick, so a late delay only
            // postpones an update and never makes the count fall behind. For example, 125,700 ms
            // since start becomes 125 s after integer division.
            val elapsed = (System.currentTimeMillis() - start) / 1000
            // This keeps negative values out when the clock reads earlier than start. Minutes are
            // not capped, so 125 s gives "02:05" and 3700 s gives "61:40".
            val diff = elapsed.coerceAtLeast(0)
            val m = (diff / 60).toString().padStart(2, '0')
            val s = (diff % 60).toString().padStart(2, '0')
            timerText.value = "$m:$s"
            delay(1_000)
        }
    }

    // A translucent dark backdrop covers the whole screen behind the call UI.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xEE0B0F14))) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 20.dp, top = 32.dp, end = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Групповой звонок",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 22.sp
            )
            Text(
                when (uiState) {
                    GroupCallUiState.Connecting -> "Подключение…"
                    // ifBlank covers the moment before the effect writes its first value.
                    GroupCallUiState.Active -> timerText.value.ifBlank { "Разговор" }
                    else -> ""
                },
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 15.sp
            )
            // This error line appears only while the controller's error flow holds a non-null
            // message.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            // Fixed-size tiles wrap onto new lines when the width runs out, and each line is
            // centred with 12 dp gaps.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Tiles follow the order of call.participants and have no key, so Compose matches
                // them by position.
                for (participant in call.participants) {
                    Surface(
                        modifier = Modifier
                            .size(108.dp, 120.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White.copy(alpha = 0.08f)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(8.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Avatar(
                                name = participant.name,
                                size = 56.dp
                            )
                            // Long names are cut to one line so every tile keeps the same 120 dp
                            // height.
                            Text(
                                participant.name,
                                modifier = Modifier.padding(top = 6.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The container is brighter when muted, and the icon switches, so the state is visible
            // at a glance.
            GroupCallRoundButton(
                onClick = groupCallController::toggleMicMuted,
                container = if (call.micMuted) Color.White.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.14f),
                icon = if (call.micMuted) Icons.Default.MicOff else Icons.Default.Mic,
                label = "Микрофон"
            )
            GroupCallRoundButton(
                onClick = groupCallController::toggleSpeaker,
                container = if (call.speakerOn) brandAccent.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.14f),
                icon = if (call.speakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                label = "Громкая"
            )
            // A host ends the call for everyone, while others only leave. isHost is read from the
            // call captured in this composition.
            GroupCallRoundButton(
                onClick = {
                    if (call.isHost) groupCallController.endForAll() else groupCallController.leave()
                },
                container = MaterialTheme.colorScheme.error,
                icon = Icons.Default.CallEnd,
                label = if (call.isHost) "Завершить" else "Выйти"
            )
        }
    }
}

/**
 * Draws a flat, 60 dp circular button with a caption underneath. The label also serves as the
 * icon's content description, so screen readers announce the same text that is shown.
 */
@Composable
private fun GroupCallRoundButton(
    onClick: () -> Unit,
    container: Color,
    icon: ImageVector,
    label: String
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // All four elevation values are zero, which keeps the button flat on the dark backdrop in
        // every interaction state.
        FloatingActionButton(
            onClick = onClick,
            modifier = Modifier.size(60.dp),
            shape = CircleShape,
            containerColor = container,
            contentColor = Color.White,
            elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp))
        }
        Text(
            label,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 11.sp
        )
    }
}
