/*
 * Builds the trailing actions of a chat's header: audio and video call buttons, an info button,
 * and an overflow menu with wallpaper, games, export, leave and mute entries. Most taps only write
 * into state holders the caller owns, such as the picker flag, the pending-call fields or the
 * sheet and dialog flags, so their effect shows up wherever those states are read. Call taps go
 * through startCall, which either hands a group call to the member picker or passes a private call
 * on to startCallWithPermissions. Only the menu's open flag and the mute sheet's flag live here,
 * kept with remember. Mute goes straight to the view model and reports its message in the
 * snackbar.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.ui.components.MuteDurationSheet
import com.wellalix.app.ui.games.PlaygamaLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Must be placed inside a Row because of its RowScope receiver. chatId and title identify the chat
 * for calls, games and the mute sheet. The plain flags isGroup and effectiveIsChannel, together
 * with the peerIsOfficial and isPrivate states, decide which buttons and menu items appear.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun RowScope.ChatHeaderActions(
    effectiveIsChannel: Boolean,
    isGroup: Boolean,
    openInfo: () -> Unit,
    peerIsOfficial: State<Boolean>,
    isPrivate: State<Boolean>,
    groupCallVideo: MutableState<Boolean>,
    showCallMemberPicker: MutableState<Boolean>,
    peerUserId: State<Long?>,
    callManager: CallManager,
    chatId: Long,
    title: String,
    callPermissions: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    peerName: State<String?>,
    context: Context,
    peerAvatarUrl: State<String?>,
    peerAvatarFrame: State<String?>,
    peerNamePlate: State<String?>,
    peerNameColor: State<String?>,
    pendingCallVideo: MutableState<Boolean?>,
    pendingCallCalleeId: MutableState<Long?>,
    pendingCallCalleeName: MutableState<String?>,
    showWallpaperSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    playgamaLaunch: MutableState<PlaygamaLaunch?>,
    snackbarHostState: SnackbarHostState,
    viewModel: ChatViewModel,
    durakTable: MutableState<JsonObject?>,
    durakDismissedRoom: MutableState<String?>,
    exportRequested: MutableState<Boolean>,
    showLeaveConfirm: MutableState<Boolean>,
) {
    // With minimum interactive size enforcement off, each IconButton below keeps its 34 dp size
    // instead of being padded out to the Material minimum touch target.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // Call buttons only for private chats and groups, never for channels or official peers.
        if (!effectiveIsChannel && !peerIsOfficial.value && (isPrivate.value || isGroup)) {
            // Passes isVideo = false. For a group this only sets groupCallVideo to false and opens
            // the member picker.
            IconButton(
                onClick = {
                    startCall(
                        isGroup, groupCallVideo, showCallMemberPicker, peerUserId,
                        callManager, chatId, title, callPermissions, peerName, context, peerAvatarUrl, peerAvatarFrame, peerNamePlate, peerNameColor, pendingCallVideo, pendingCallCalleeId, pendingCallCalleeName,
                        isVideo = false,
                    )
                },
                modifier = Modifier.size(34.dp),
            ) { Icon(Icons.Default.Call, "Аудио-звонок") }
            // Takes the same path with isVideo = true. The group picker records a video call, and
            // a private call also needs the camera grant, as startCall's rule says.
            IconButton(
                onClick = {
                    startCall(
                        isGroup, groupCallVideo, showCallMemberPicker, peerUserId,
                        callManager, chatId, title, callPermissions, peerName, context, peerAvatarUrl, peerAvatarFrame, peerNamePlate, peerNameColor, pendingCallVideo, pendingCallCalleeId, pendingCallCalleeName,
                        isVideo = true,
                    )
                },
                modifier = Modifier.size(34.dp),
            ) { Icon(Icons.Default.Videocam, "Видео-звонок") }
        }
        // Shown for every chat type, including channels and official peers, unlike the call
        // buttons.
        IconButton(onClick = openInfo, modifier = Modifier.size(34.dp)) {
            Icon(Icons.Default.Info, "Информация")
        }
        // Remembered across recompositions. It is closed by the dismiss request, by a second tap
        // on the toggle, or by any menu item through close.
        var menuOpen by remember { mutableStateOf(false) }
        var showMute by remember { mutableStateOf(false) }
        // The click flips the flag, so tapping while the menu is open closes it.
        IconButton(
            onClick = { menuOpen = !menuOpen },
            modifier = Modifier.size(34.dp),
        ) { Icon(Icons.Default.MoreVert, "Ещё") }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // menuContent's items come first and the mute item is added after them. So "Без звука"
            // is always last and appears for every chat type.
            menuContent(isGroup, effectiveIsChannel, menuOpen, { menuOpen = false }, showWallpaperSheet, isPrivate, peerIsOfficial, chatId, scope, playgamaLaunch, context, snackbarHostState, viewModel, durakTable, durakDismissedRoom, exportRequested, showLeaveConfirm)
            // Closes the menu and raises showMute in the same click, so the next composition shows
            // the sheet with the menu collapsed.
            DropdownMenuItem(text = { Text("Без звука") }, onClick = { menuOpen = false; showMute = true })
        }
        // Mute from the chat: the same duration sheet as the chat list's, on the chat's own view model.
        if (showMute) {
            // A new AppPreferences is built only when context changes. The muted-chat ids are
            // collected with an empty set as the first value, so the sheet treats the chat as
            // unmuted until preferences emit.
            val muted = remember(context) { AppPreferences(context.applicationContext).mutedChats }.collectAsState(emptySet())
            // The second argument tells the sheet whether this chatId is in the muted set. Picking
            // a duration hides the sheet before the mute request is made.
            MuteDurationSheet(title, chatId in muted.value, onDismiss = { showMute = false }) { minutes ->
                showMute = false
                // The callback ignores its first argument and shows its message as a snackbar. It
                // is launched in scope because showSnackbar suspends.
                viewModel.muteChat(minutes) { _, message -> scope.launch { snackbarHostState.showSnackbar(message) } }
            }
        }
    }
}

/**
 * A group call first picks its members (the picker reads [groupCallVideo]); a private call starts
 * at once when the microphone (and, for video, the camera) is granted, else after the permission
 * result, which reads the pending call's values.
 */
private fun startCall(
    isGroup: Boolean, groupCallVideo: MutableState<Boolean>, showCallMemberPicker: MutableState<Boolean>,
    peerUserId: State<Long?>, callManager: CallManager, chatId: Long, title: String,
    callPermissions: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    peerName: State<String?>, context: Context, peerAvatarUrl: State<String?>, peerAvatarFrame: State<String?>,
    peerNamePlate: State<String?>, peerNameColor: State<String?>, pendingCallVideo: MutableState<Boolean?>,
    pendingCallCalleeId: MutableState<Long?>, pendingCallCalleeName: MutableState<String?>, isVideo: Boolean,
) {
    // Group calls never reach the permission path from here; the picker decides who is called.
    if (isGroup) {
        groupCallVideo.value = isVideo
        showCallMemberPicker.value = true
        return
    }
    // In a private chat, the peer's id, name and look are read from their State holders at tap
    // time and passed on with the pending-call holders.
    startCallWithPermissions(
        callManager, chatId, title, callPermissions, peerUserId, peerName, context, peerAvatarUrl, peerAvatarFrame,
        peerNamePlate, peerNameColor, pendingCallVideo, pendingCallCalleeId, pendingCallCalleeName, isVideo,
    )
}

/** The header's "more" menu: each item sets the state its sheet or dialog waits on, then closes the menu. */
@Composable
private fun menuContent(
    isGroup: Boolean, effectiveIsChannel: Boolean, menuOpen: Boolean, close: () -> Unit,
    showWallpaperSheet: MutableState<Boolean>, isPrivate: State<Boolean>, peerIsOfficial: State<Boolean>, chatId: Long,
    scope: CoroutineScope, playgamaLaunch: MutableState<PlaygamaLaunch?>, context: Context,
    snackbarHostState: SnackbarHostState, viewModel: ChatViewModel, durakTable: MutableState<JsonObject?>,
    durakDismissedRoom: MutableState<String?>, exportRequested: MutableState<Boolean>, showLeaveConfirm: MutableState<Boolean>,
) {
    // Wallpaper is offered for every chat.
    DropdownMenuItem(text = { Text("Обои чата") }, onClick = { close(); showWallpaperSheet.value = true })
    if (!effectiveIsChannel && !peerIsOfficial.value) {
        // Shown unless the chat is a channel or the peer is official. The launch request carries
        // only chatId.
        DropdownMenuItem(text = { Text("Игры") }, onClick = { close(); playgamaLaunch.value = PlaygamaLaunch(chatId = chatId) })
    }
    // Only sets a request flag; the export itself happens wherever exportRequested is read.
    DropdownMenuItem(text = { Text("Экспорт чата") }, onClick = { close(); exportRequested.value = true })
    // Leave is offered only for groups and channels. The tap just raises the confirm flag, so
    // nothing is left until that dialog acts.
    if (isGroup || effectiveIsChannel) {
        DropdownMenuItem(text = { Text("Покинуть") }, onClick = { close(); showLeaveConfirm.value = true })
    }
}
