/*
 * Turns server call-history records into local entries and shows them as a scrollable list of
 * rows, each able to start a voice or video call back to the peer. The screen collects history and
 * a map of peer users from the view model as Compose state. Row taps and buttons go through the
 * local requestCall helper. It either places the call at once or saves the request in pendingCall
 * and opens the system permission dialog, whose result callback finishes the call. Rows work out
 * the missed flag, direction, label and time from the entry alone, while peer data only adds the
 * avatar and name styling.
 */
package com.wellalix.app.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.local.LocalCallHistoryEntry
import com.wellalix.app.data.model.CallHistoryEntryDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.StyledDisplayName
import com.wellalix.app.ui.components.qchatGlassPillBg
import com.wellalix.app.ui.components.qchatGlassPillShine
import com.wellalix.app.ui.components.qchatGlassPillStroke
import com.wellalix.app.ui.theme.brandAccent
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * The timestamp uses endedAt first, then createdAt, and falls back to the current time only when
 * neither parses. A missed call must be incoming and either declined or ended with no positive
 * duration. Missed entries are stored with duration 0, so CallHistoryRow can find them again with
 * its own durationMs <= 0 check. A blank peer name gets a fixed placeholder, and a blank avatar
 * URL becomes null.
 */
fun CallHistoryEntryDto.toLocal(): LocalCallHistoryEntry {
    val endedAtMs = parseInstantMs(endedAt) ?: parseInstantMs(createdAt)
    val ts = endedAtMs ?: System.currentTimeMillis()
    // For example, an incoming "ended" call with durationMs 0 is missed. An outgoing "declined"
    // call is not, and keeps its clamped duration.
    val wasMissed = !outgoing && (
        status == "declined" ||
            (status == "ended" && durationMs <= 0L)
        )
    return LocalCallHistoryEntry(
        peerName = peerName.ifBlank { "Пользователь" },
        peerUserId = peerUserId,
        video = callType == "video",
        outgoing = outgoing,
        durationMs = if (wasMissed) 0L else durationMs.coerceAtLeast(0L),
        endedAt = ts,
        peerAvatarUrl = peerAvatarUrl?.takeIf { it.isNotBlank() }
    )
}

/**
 * Returns epoch milliseconds, or null for null, blank or unparseable input. A space becomes 'T',
 * and a value with neither 'Z' nor '+' gets 'Z' appended, so an offset-less time is read as UTC. A
 * value with a negative offset also gets 'Z' appended, which makes the first parse fail. The
 * fallback then parses the raw string, and any failure there gives null.
 */
private fun parseInstantMs(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    return runCatching {
        val normalized = raw.replace(' ', 'T').let { v ->
            if (v.endsWith('Z') || v.contains('+')) v else "${v}Z"
        }
        Instant.parse(normalized).toEpochMilli()
    }.recoverCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
}

/**
 * When bottomBarAware is true, the Scaffold drops bottom insets and the content reserves 88dp at
 * the bottom instead. A null onBack hides the back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallsScreen(
    bottomBarAware: Boolean = false,
    onBack: (() -> Unit)? = null,
    viewModel: CallsViewModel = hiltViewModel()
) {
    val history by viewModel.history.collectAsState()
    val peerUsers by viewModel.peerUsers.collectAsState()
    val context = LocalContext.current
    // Holds the entry and the video flag across the asynchronous permission request, so the result
    // callback knows what to call.
    var pendingCall by remember { mutableStateOf<Pair<LocalCallHistoryEntry, Boolean>?>(null) }
    val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val pending = pendingCall ?: return@rememberLauncherForActivityResult
        pendingCall = null
        val audioOk = grants[Manifest.permission.RECORD_AUDIO] == true
        val cameraOk = grants[Manifest.permission.CAMERA] == true
        // Audio is always required, and the camera only for video. A video call where only the
        // microphone was granted places nothing, and so does a voice call where audio was denied.
        if (audioOk && (!pending.second || cameraOk)) {
            viewModel.placeCall(pending.first, pending.second)
        }
    }
    // Entries without a positive peerUserId cannot be called, so the helper returns without asking
    // for permissions. Only permissions not yet granted are requested, and when nothing is missing
    // the call goes straight to the view model.
    fun requestCall(entry: LocalCallHistoryEntry, video: Boolean) {
        if (entry.peerUserId <= 0L) return
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }
        val missing = needed.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            viewModel.placeCall(entry, video)
        } else {
            pendingCall = entry to video
            callPermissions.launch(missing.toTypedArray())
        }
    }
    val contentInsets = if (bottomBarAware) {
        WindowInsets.safeDrawing
            .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
    } else {
        ScaffoldDefaults.contentWindowInsets
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Вызовы") },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = contentInsets
    ) { inner ->
        if (history.isEmpty()) {
            // Empty state, centred and lifted by the same 88dp as the list when a bottom bar
            // overlaps.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(bottom = if (bottomBarAware) 88.dp else 0.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Icon(Icons.Default.Phone, null, modifier = Modifier.size(56.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "История звонков пуста",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner),
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = 8.dp,
                    end = 12.dp,
                    bottom = if (bottomBarAware) 88.dp else 12.dp
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // LazyColumn keys must be unique in the list. This one joins the end time, the
                // peer id and the entry hash. peerUsers may not yet hold the peer, in which case
                // the row gets null and falls back to the stored name and avatar.
                items(
                    history,
                    key = { entry -> "${entry.endedAt}_${entry.peerUserId}_${entry.hashCode()}" }
                ) { row ->
                    CallHistoryRow(
                        entry = row,
                        peer = peerUsers[row.peerUserId],
                        onCall = { requestCall(row, video = false) },
                        onVideo = { requestCall(row, video = true) }
                    )
                }
            }
        }
    }
}

@Composable
private fun CallHistoryRow(
    entry: LocalCallHistoryEntry,
    peer: UserDto?,
    onCall: () -> Unit,
    onVideo: () -> Unit
) {
    // Remembered per row so the formatter is not rebuilt on each recomposition. It shows Russian
    // month abbreviations in the device time zone.
    val timeFmt = remember { SimpleDateFormat("dd MMM, HH:mm", Locale("ru")) }
    // One flag both enables the row click, which places a voice call, and shows the two call
    // buttons.
    val canCall = entry.peerUserId > 0L
    val durationLabel = formatDuration(entry.durationMs)
    // Derived from the stored entry, so any incoming call with no positive duration shows as
    // missed, whatever its server status was.
    val missed = entry.durationMs <= 0L && !entry.outgoing
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(qchatGlassPillBg(), shape)
            .background(qchatGlassPillShine(), shape)
            .border(0.75.dp, qchatGlassPillStroke(), shape)
            .clickable(enabled = canCall, onClick = onCall)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(
            name = entry.peerName,
            size = 48.dp,
            avatarUrl = peer?.avatarUrl ?: entry.peerAvatarUrl,
            frame = peer?.avatarFrame
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            StyledDisplayName(
                text = entry.peerName,
                user = peer,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Missed takes priority over direction, so a missed incoming call shows the missed
                // icon in the error colour, not the received icon.
                val dirIcon = when {
                    missed -> Icons.AutoMirrored.Filled.CallMissed
                    entry.outgoing -> Icons.AutoMirrored.Filled.CallMade
                    else -> Icons.AutoMirrored.Filled.CallReceived
                }
                val tint = if (missed) MaterialTheme.colorScheme.error else brandAccent
                Icon(dirIcon, null, tint = tint, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // For an outgoing video call of 65 seconds this builds "Исходящий · видео · 1:05".
                // Missed calls have an empty duration label, so that part is left out.
                val label = buildString {
                    append(if (entry.outgoing) "Исходящий" else "Входящий")
                    if (entry.video) append(" · видео")
                    if (durationLabel.isNotBlank()) append(" · $durationLabel")
                }
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(2.dp))
            // endedAt is epoch milliseconds, as set by toLocal.
            Text(
                timeFmt.format(Date(entry.endedAt)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        if (canCall) {
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = onCall,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(brandAccent.copy(alpha = 0.14f))
            ) {
                Icon(Icons.Default.Phone, null, tint = brandAccent, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(4.dp))
            // The video button is styled in muted surface colours, while the voice button uses the
            // brand accent.
            IconButton(
                onClick = onVideo,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                    )
            ) {
                Icon(
                    Icons.Default.Videocam,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Returns "" for durations of zero or less, so the row label skips them. Whole seconds are
 * truncated: 65000 gives "1:05", 42000 gives "42 сек", and 500 gives "0 сек". Minutes are not
 * split into hours, so 3,700,000 ms gives "61:40".
 */
private fun formatDuration(durationMs: Long): String {
    if (durationMs <= 0L) return ""
    val sec = durationMs / 1000L
    val m = sec / 60L
    val s = sec % 60L
    return if (m > 0) "$m:${s.toString().padStart(2, '0')}" else "$s сек"
}
