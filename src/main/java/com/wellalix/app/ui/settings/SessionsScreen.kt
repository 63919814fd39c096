/*
 * Renders a settings screen that lists sign-in sessions and blocked users from a SessionsViewModel
 * and sends user actions back to it. The composable collects six state flows from the view model.
 * It starts a load once on entry and shows each info message as a snackbar before clearing it.
 * Sessions are split into the one flagged current and the rest. Only the rest can be terminated,
 * one at a time or all together, and each termination waits behind a confirmation dialog kept in
 * local remembered state. Unblocking calls the view model directly, with no dialog.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.model.SessionDto
import com.wellalix.app.ui.theme.brandAccent
import com.wellalix.app.ui.util.QchatTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionsScreen(onBack: () -> Unit, vm: SessionsViewModel = hiltViewModel()) {
    // Each collectAsState turns a view-model flow into Compose state, so any emission recomposes
    // the screen with the new value.
    val sessions by vm.sessions.collectAsState()
    val blocked by vm.blocked.collectAsState()
    val loading by vm.loading.collectAsState()
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()
    val info by vm.info.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Dialog flags use remember rather than rememberSaveable, so an open confirmation dialog is
    // dropped if the activity is recreated.
    var confirmTerminateAll by remember { mutableStateOf(false) }
    // A non-null value means the revoke dialog is showing for that session. Clearing it closes the
    // dialog.
    var pendingRevoke: SessionDto? by remember { mutableStateOf(null) }

    // Keyed on Unit, this runs once when the screen enters composition and not on later
    // recompositions. After that, the Refresh action is the only way to reload.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on info, the effect restarts whenever the message changes. If a new message arrives
    // while one is showing, the running effect is cancelled before its consumeInfo call.
    LaunchedEffect(info) {
        // Reads the state once so that the null check and the snackbar call see the same value.
        val msg = info
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            // Runs only after showSnackbar returns, which is when the snackbar is dismissed or
            // times out. Clearing the message lets a later message with the same text trigger the
            // effect again.
            vm.consumeInfo()
        }
    }

    // Recomputed on every recomposition. For example, three sessions with one flagged current
    // leave two here. If several were flagged current, all of them would be left out, but only the
    // first would appear under Current device.
    val others = sessions.filter { !it.current }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sessions and devices") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
                actions = {
                    TextButton(
                        onClick = { vm.load() },
                        enabled = !loading && !busy,
                    ) { Text("Refresh") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (loading && sessions.isEmpty() && blocked.isEmpty()) {
            // The full-screen spinner appears only while loading with both lists empty. A refresh
            // with data already on screen keeps the list visible.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brandAccent)
            }
        } else {
            // Scaffold padding is applied first so the content stays clear of the top bar, and the
            // horizontal inset is added inside it.
            LazyColumn(
                modifier = Modifier.padding(padding).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item {
                    SettingsSectionHeader(
                        "Current device",
                        "This is the session running on this device.",
                    )
                }
                item {
                    SettingsGroup {
                        // Takes the first session flagged current. When none is flagged, a
                        // placeholder row is shown instead.
                        val current = sessions.firstOrNull { it.current }
                        if (current == null) {
                            SettingsRow(
                                icon = Icons.Filled.PhoneAndroid,
                                title = "Unknown device",
                                subtitle = "session not found",
                                showChevron = false,
                            )
                        } else {
                            // The current session is shown without a terminate action, and its
                            // callback does nothing.
                            SessionRow(dto = current, canTerminate = false, onTerminate = {})
                        }
                    }
                }

                // The error banner is added as a list item only while an error is present. It sits
                // between the current device and the other sessions.
                error?.let { err ->
                    item {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 8.dp, vertical = 12.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.errorContainer)
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                        ) {
                            // Uses the value captured above; a delegated property cannot
                            // be smart-cast.
                            Text(
                                text = err,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }

                item {
                    SettingsSectionHeader(
                        "Other sessions",
                        "Terminate any session you don't recognize.",
                    )
                }
                // With no other sessions, a single hint card takes the place of the list.
                if (others.isEmpty()) {
                    item {
                        SettingsGroup {
                            EmptyHint(
                                icon = {
                                    Icon(
                                        Icons.Filled.DevicesOther,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.secondary,
                                        modifier = Modifier.size(22.dp),
                                    )
                                },
                                title = "No other active sessions",
                                subtitle = "Sign-ins from other devices will appear here.",
                            )
                        }
                    }
                } else {
                    // Items are keyed by session id so rows keep their identity when the list
                    // changes. Ids must be unique within the list, because LazyColumn rejects
                    // duplicate keys.
                    items(others, key = { it.id }) { s ->
                        SettingsGroup {
                            SessionRow(
                                dto = s,
                                canTerminate = true,
                                onTerminate = { if (!busy) pendingRevoke = s },
                            )
                        }
                    }
                }

                item {
                    SettingsSectionHeader(
                        "Blocked users",
                        "Users you've blocked. Unblock to allow new messages.",
                    )
                }
                if (blocked.isEmpty()) {
                    item {
                        SettingsGroup {
                            EmptyHint(
                                icon = {
                                    Icon(
                                        Icons.Filled.Block,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.secondary,
                                        modifier = Modifier.size(22.dp),
                                    )
                                },
                                title = "No blocked users",
                                subtitle = "Block someone from their profile to hide their messages.",
                            )
                        }
                    }
                } else {
                    // Blocked users are keyed by id, under the same uniqueness rule as the session
                    // rows.
                    items(blocked, key = { it.id }) { u ->
                        SettingsGroup {
                            // Unblocking goes straight to the view model without confirmation. The
                            // row receives busy, so it can reflect an operation in progress.
                            BlockedRow(u = u, busy = busy, onUnblock = { vm.unblock(u.id) })
                        }
                    }
                }

                // The bulk terminate row exists only when there is at least one other session to
                // sign out.
                if (others.isNotEmpty()) {
                    item {
                        SettingsGroup {
                            SettingsRow(
                                icon = Icons.Filled.Logout,
                                title = "Terminate all other sessions",
                                iconTint = MaterialTheme.colorScheme.error,
                                iconBackground = MaterialTheme.colorScheme.errorContainer,
                                onClick = { if (!busy) confirmTerminateAll = true },
                            )
                        }
                    }
                }
            }
        }
    }

    // The flag is cleared before terminateOthers runs so the dialog closes at once. Dismissing or
    // cancelling only resets the flag.
    if (confirmTerminateAll) {
        AlertDialog(
            onDismissRequest = { confirmTerminateAll = false },
            title = { Text("Terminate all other sessions?") },
            text = {
                Text(
                    "Every other browser and device will be signed out. " +
                        "You will stay signed in here."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmTerminateAll = false
                    vm.terminateOthers()
                }) { Text("Terminate", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmTerminateAll = false }) { Text("Cancel") }
            },
        )
    }

    // The let binds the stored session to dto. The confirm handler can then clear pendingRevoke
    // first and still pass the tapped session to revoke.
    pendingRevoke?.let { dto ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            title = { Text("Terminate this session?") },
            text = {
                Text("This session will be signed out immediately.")
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke = null
                    vm.revoke(dto)
                }) { Text("Terminate", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Internal so other screens in the module can reuse it. The caller supplies the icon as a
 * composable slot, and this function only handles the centred stacking and spacing.
 */
@Composable
internal fun EmptyHint(icon: @Composable () -> Unit, title: String, subtitle: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 20.dp),
    ) {
        // The stack runs icon, then a 10dp gap, the title, a 4dp gap, and the smaller
        // secondary-colour subtitle.
        icon()
        Spacer(Modifier.height(10.dp))
        Text(title, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}

/**
 * Hands the raw string to QchatTime.formatSession unchanged and returns its result.
 */
private fun formatSessionTime(raw: String): String = QchatTime.formatSession(raw)
