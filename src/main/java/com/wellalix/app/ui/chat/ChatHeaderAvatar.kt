/*
 * Chooses the 40 dp chat header avatar. Support chats get the fixed support avatar, groups get the
 * chat's own image, and every other chat shows the peer's avatar and frame.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.SupportAvatar

@Composable
internal fun ChatHeaderAvatar(
    isSupportChat: Boolean,
    isGroup: Boolean,
    headerTitle: String,
    chatAvatarUrl: State<String?>,
    peerAvatarUrl: State<String?>,
    peerAvatarFrame: State<String?>,
    peerIsOfficial: State<Boolean>,
    peerIsUpdates: State<Boolean>,
    peerIsAuth: State<Boolean>,
    peerUsername: State<String?>
) {
    // Support is checked first, so it wins even when isGroup is also true.
    if (isSupportChat) {
        SupportAvatar(size = 40.dp)
        return
    }
    if (isGroup) {
        Avatar(
            name = headerTitle,
            size = 40.dp,
            avatarUrl = chatAvatarUrl.value
        )
        return
    }
    // showGpt is true when the peer is official, updates or auth, or when the username matches one
    // of the four listed names ignoring case. A null username matches none of them.
    Avatar(
        name = headerTitle,
        size = 40.dp,
        avatarUrl = peerAvatarUrl.value,
        frame = peerAvatarFrame.value,
            showGpt = peerIsOfficial.value || peerIsUpdates.value || peerIsAuth.value ||
                peerUsername.value.equals("qubi_gpt", ignoreCase = true) ||
                peerUsername.value.equals("qubi", ignoreCase = true) ||
                peerUsername.value.equals("qubi_mod", ignoreCase = true) ||
                peerUsername.value.equals("qchat_dev", ignoreCase = true)
    )
}
