/*
 * Lays out the group edit form in a padded column: a single-line title field bound to
 * newTitleState, a save button and an avatar picker button, separated by 8dp gaps. Typing flows
 * through TitleValueChanged into newTitleState. The save button hands vm, chatId and that same
 * state to SaveGroupAction, and the avatar button hands the launcher to PickAvatarAction.
 */
package com.wellalix.app.ui.group

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun GroupInfoEditContent(
    newTitleState: MutableState<String>,
    isChannel: Boolean,
    vm: GroupInfoViewModel,
    chatId: Long,
    pickGroupAvatar: ManagedActivityResultLauncher<String, Uri?>,
    headerAvatarUrl: String?,
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        androidx.compose.material3.OutlinedTextField(
            value = newTitleState.value,
            onValueChange = remember { TitleValueChanged(newTitleState) },
            modifier = Modifier.fillMaxWidth(),
            label = ChannelTitleLabel(isChannel),
            singleLine = true,
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8.dp),
        )
        // Unlike the title callback, this action is built anew on every recomposition with the
        // current vm, chatId and state.
        androidx.compose.material3.Button(
            onClick = SaveGroupAction(vm, chatId, newTitleState),
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = brandAccent),
            border = null,
            contentPadding = androidx.compose.material3.ButtonDefaults.ContentPadding,
            content = buttonContent10(),
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.height(8.dp),
        )
        // headerAvatarUrl is passed through only so the label can pick its set-photo or
        // change-photo wording.
        androidx.compose.material3.OutlinedButton(
            onClick = PickAvatarAction(pickGroupAvatar),
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            contentPadding = androidx.compose.material3.ButtonDefaults.ContentPadding,
            content = { AvatarButtonLabel(headerAvatarUrl) },
        )
    }
}
