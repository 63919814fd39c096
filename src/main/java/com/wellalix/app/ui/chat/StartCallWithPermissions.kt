package com.wellalix.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.wellalix.app.call.CallManager

/**
 * Starts a 1:1 call from the chat: at once when the microphone (and, for video, the camera) is
 * granted, else it asks for them and leaves the call in the pending states, which the permission
 * result reads. The callee is [directCalleeId] (a bubble's peer, a picked group member), else the
 * private chat's peer.
 */
internal fun startCallWithPermissions(
    callManager: CallManager,
    chatId: Long,
    title: String,
    callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    peerUserIdState: State<Long?>,
    peerNameState: State<String?>,
    context: Context,
    peerAvatarUrlState: State<String?>,
    peerAvatarFrameState: State<String?>,
    peerNamePlateState: State<String?>,
    peerNameColorState: State<String?>,
    pendingCallVideoState: MutableState<Boolean?>,
    pendingCallCalleeIdState: MutableState<Long?>,
    pendingCallCalleeNameState: MutableState<String?>,
    isVideo: Boolean,
    directCalleeId: Long? = null,
    directCalleeName: String? = null,
) {
    val calleeId = directCalleeId ?: peerUserIdState.value ?: return
    val calleeName = directCalleeName?.takeIf { it.isNotBlank() }
        ?: peerNameState.value?.takeIf { it.isNotBlank() && calleeId == peerUserIdState.value } ?: title
    val needed = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { isVideo })
    if (needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        callManager.startCall(
            chatId, calleeId, calleeName, isVideo,
            peerAvatarUrlState.value, peerAvatarFrameState.value, peerNamePlateState.value, peerNameColorState.value,
        )
    } else {
        pendingCallVideoState.value = isVideo
        pendingCallCalleeIdState.value = calleeId
        pendingCallCalleeNameState.value = calleeName
        callPermissions.launch(needed.toTypedArray())
    }
}
