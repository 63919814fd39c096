/*
 * Shows a banner while the view model holds a group call that started in this chat, and composes
 * nothing otherwise. The join button clears that state first, so the banner goes away on the next
 * recomposition. It then asks the controller, fetched from Hilt, to join using the call id, the
 * chat id, a video flag and a map from member ids to display names.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wellalix.app.call.GroupCallControllerEntryPoint
import com.wellalix.app.data.model.UserDto
import dagger.hilt.android.EntryPointAccessors

/**
 * A group call that started in this chat (group_call_started, kept by GroupCallStartedCollector):
 * "join" enters it through the app's GroupCallController and drops the banner.
 */
@Composable
internal fun GroupCallBanner(viewModel: ChatViewModel, members: List<UserDto>) {
    // Returning here composes nothing, so the banner takes no space when there is no call.
    val call = viewModel.incomingGroupCall.collectAsState().value?.call ?: return
    val context = LocalContext.current
    // The controller comes from a Hilt entry point on the application context and is kept across
    // recompositions for the same context.
    val controller = remember(context) {
        EntryPointAccessors.fromApplication(context.applicationContext, GroupCallControllerEntryPoint::class.java).groupCallController()
    }
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the callType value "video" counts as video. Any other value, null included, gives
        // the audio text and joins without video.
        Text(if (call.callType == "video") "Идёт групповой видеозвонок" else "Идёт групповой звонок", Modifier.weight(1f))
        TextButton(onClick = {
            viewModel._incomingGroupCall.value = null
            controller.joinGroupCall(call.id, viewModel.chatId, call.callType == "video", members.associate { it.id to it.displayName })
        }) { Text("Присоединиться") }
    }
}
