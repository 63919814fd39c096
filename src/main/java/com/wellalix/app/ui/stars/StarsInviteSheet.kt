/*
 * Shows a bottom sheet with the user's invite link and invite count, loaded once when the sheet
 * enters composition. The sheet sits in a full-screen dialog over a dimmed backdrop, and a tap on
 * the backdrop dismisses it. The sheet's vertical offset lives in an Animatable, which is handed
 * to the drag gesture handler along with a 120 dp threshold in pixels, the coroutine scope and
 * onDismiss.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellalix.app.data.api.QchatApi

/**
 * Invite friends: the user's invite link (GET users/me/invite) to copy or share; the sheet is
 * dragged down to close.
 */
@Composable
fun StarsInviteSheet(api: QchatApi, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val link = remember { mutableStateOf<String?>(null) }
    // Stays 0 until the status loads, and stays 0 if the request fails.
    val invited = remember { mutableStateOf(0) }
    val failed = remember { mutableStateOf(false) }
    val offsetY = remember { Animatable(0f) }
    // The drag distance converted from 120 dp to pixels for the current density: at density 2.0
    // that is 240 px.
    val dismissPx = with(density) { 120.dp.toPx() }
    LaunchedEffect(Unit) {
        // Any exception from the request sets failed. The link then stays null and both buttons
        // stay disabled.
        runCatching { api.getInviteStatus() }.onSuccess { s ->
            link.value = s.inviteLink.ifBlank { s.appLink }.ifBlank { null }
            invited.value = s.invitedCount
        }.onFailure {
            failed.value = true
        }
    }
    // usePlatformDefaultWidth = false lets the content span the full window width, so the backdrop
    // covers the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
            // The sheet's own clickable, with no indication, takes taps made on the sheet, so they
            // never reach the backdrop's dismiss click.
            Column(
                Modifier.fillMaxWidth()
                    .offset(InviteSheetOffset(offsetY))
                    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .background(Color(0xFF0B1220))
                    .clickable(remember { MutableInteractionSource() }, null, onClick = InviteSheetNoop)
                    .pointerInput(Unit) { InviteSheetDragGestures(offsetY, dismissPx, scope, density, onDismiss)(this) }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Пригласить друзей", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Приглашено: ${invited.value}", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                // An ellipsis shows while the link is loading, and also after a failed load.
                Text(link.value ?: "…", color = Color(0xFFFDE68A), fontSize = 14.sp)
                if (failed.value) Text("Не удалось загрузить ссылку", color = Color(0xFFF87171), fontSize = 13.sp)
                Row {
                    TextButton(onClick = InviteSheetCopy(context, link), enabled = link.value != null) { Text("Копировать") }
                    TextButton(onClick = InviteSheetShare(context, link), enabled = link.value != null) { Text("Поделиться") }
                }
            }
        }
    }
}
