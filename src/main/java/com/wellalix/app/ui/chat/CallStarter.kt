/*
 * Binds everything a call start needs into one object with a (calleeId, video) function shape, so
 * a screen can hand out a plain two-argument callback. Each invocation forwards the fixed chat
 * details and the caller's arguments to startCallWithPermissions, with video passed as isVideo and
 * calleeId as directCalleeId.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.call.CallManager

/**
 * Peer details arrive as State holders rather than values, so whatever reads them sees the values
 * current when a call starts, not when this object was built; the pending-call holders are
 * writable and passed along unchanged.
 */
internal class CallStarter(
    private val callManager: CallManager,
    private val chatId: Long,
    private val title: String,
    private val callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val peerUserIdState: State<Long?>,
    private val peerNameState: State<String?>,
    private val context: Context,
    private val peerAvatarUrlState: State<String?>,
    private val peerAvatarFrameState: State<String?>,
    private val peerNamePlateState: State<String?>,
    private val peerNameColorState: State<String?>,
    private val pendingCallVideoState: MutableState<Boolean?>,
    private val pendingCallCalleeIdState: MutableState<Long?>,
    private val pendingCallCalleeNameState: MutableState<String?>,
) : (Long, Boolean) -> Unit {
    override fun invoke(calleeId: Long, video: Boolean) {
        startCallWithPermissions(
            callManager = callManager,
            chatId = chatId,
            title = title,
            callPermissions = callPermissions,
            peerUserIdState = peerUserIdState,
            peerNameState = peerNameState,
            context = context,
            peerAvatarUrlState = peerAvatarUrlState,
            peerAvatarFrameState = peerAvatarFrameState,
            peerNamePlateState = peerNamePlateState,
            peerNameColorState = peerNameColorState,
            pendingCallVideoState = pendingCallVideoState,
            pendingCallCalleeIdState = pendingCallCalleeIdState,
            pendingCallCalleeNameState = pendingCallCalleeNameState,
            isVideo = video,
            directCalleeId = calleeId,
        )
    }
}
