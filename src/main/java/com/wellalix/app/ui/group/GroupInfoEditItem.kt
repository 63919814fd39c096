/*
 * Wraps the group edit form as one item of a lazy list: a full-width Surface in the theme's
 * surface color holds GroupInfoEditContent, and a 12dp spacer follows to separate it from the next
 * item. All six parameters are forwarded unchanged.
 */
package com.wellalix.app.ui.group

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GroupInfoEditItem(
    newTitleState: MutableState<String>,
    isChannel: Boolean,
    vm: GroupInfoViewModel,
    chatId: Long,
    pickGroupAvatar: ManagedActivityResultLauncher<String, Uri?>,
    headerAvatarUrl: String?,
) {
    // Both elevations are zero and there is no border, so the item stands out only by its
    // background color against the list.
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxWidth(),
        color = androidx.compose.material3.MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
        content = {
            GroupInfoEditContent(
                newTitleState = newTitleState,
                isChannel = isChannel,
                vm = vm,
                chatId = chatId,
                pickGroupAvatar = pickGroupAvatar,
                headerAvatarUrl = headerAvatarUrl,
            )
        },
    )
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier.height(12.dp),
    )
}
