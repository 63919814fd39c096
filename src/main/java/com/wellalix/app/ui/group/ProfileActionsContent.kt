/*
 * Builds the profile action row for a chat. The call buttons go through startCall with a video
 * flag, the mute button only raises showMuteSheet, and search scrolls listState.
 */
package com.wellalix.app.ui.group

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.OfficialAccounts
import com.wellalix.app.ui.components.TelegramProfileActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ProfileActionsContent(
    peer: UserDto?,
    onOpenChat: () -> Unit,
    muted: Boolean,
    callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callManager: CallManager,
    chatId: Long,
    displayTitle: String,
    onBack: () -> Unit,
    context: Context,
    pendingCallVideo: MutableState<Boolean?>,
    showMuteSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // A null peer counts as not official, so both call buttons stay available.
    val isOfficial = peer != null && OfficialAccounts.isSystemOfficialPeer(peer)
    TelegramProfileActions(
        onOpenChat = onOpenChat,
        onCallAudio = if (isOfficial) null else ({
            startCall(peer, callPermissions, callManager, chatId, displayTitle, onBack, context, pendingCallVideo, video = false)
        }),
        onCallVideo = if (isOfficial) null else ({
            startCall(peer, callPermissions, callManager, chatId, displayTitle, onBack, context, pendingCallVideo, video = true)
        }),
        onMute = remember { { setShowMuteSheet(showMuteSheet, true) } },
        muteLabel = if (muted) "Звук вкл." else "Без звука",
        onSearch = { scope.launch { listState.animateScrollToItem(2) } },
        hasCall = true,
    )
}
