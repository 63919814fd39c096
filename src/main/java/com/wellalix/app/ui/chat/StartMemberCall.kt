/*
 * Click action that starts a direct call to one chosen group member. It hides the member picker
 * first, then hands the chat, peer states and pending-call states to startCallWithPermissions. The
 * member's id and displayName become the direct callee. The video flag comes from groupCallVideo.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.model.UserDto

internal class StartMemberCall(
    private val member: UserDto,
    private val showCallMemberPicker: MutableState<Boolean>,
    private val groupCallVideo: MutableState<Boolean>,
    private val callManager: CallManager,
    private val chatId: Long,
    private val title: String,
    private val callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val peerUserId: State<Long?>,
    private val peerName: State<String?>,
    private val context: Context,
    private val peerAvatarUrl: State<String?>,
    private val peerAvatarFrame: State<String?>,
    private val peerNamePlate: State<String?>,
    private val peerNameColor: State<String?>,
    private val pendingCallVideo: MutableState<Boolean?>,
    private val pendingCallCalleeId: MutableState<Long?>,
    private val pendingCallCalleeName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The picker is hidden before the call starts, so it closes even if the permission request
        // leaves the call pending.
        showCallMemberPicker.value = false
        // groupCallVideo is read here at click time, so a toggle made after this object was built
        // still counts. The member's id and name go in as the direct callee next to the chat's
        // peer states.
        startCallWithPermissions(
            callManager = callManager,
            chatId = chatId,
            title = title,
            callPermissions = callPermissions,
            peerUserIdState = peerUserId,
            peerNameState = peerName,
            context = context,
            peerAvatarUrlState = peerAvatarUrl,
            peerAvatarFrameState = peerAvatarFrame,
            peerNamePlateState = peerNamePlate,
            peerNameColorState = peerNameColor,
            pendingCallVideoState = pendingCallVideo,
            pendingCallCalleeIdState = pendingCallCalleeId,
            pendingCallCalleeNameState = pendingCallCalleeName,
            isVideo = groupCallVideo.value,
            directCalleeId = member.id,
            directCalleeName = member.displayName,
        )
    }
}
