/*
 * Builds the rows of a share sheet's lazy list: one row per filtered chat and, only in search
 * mode, one row per filtered user after them. Tapping a chat row calls sendToChat on the given
 * scope with that chat's id and a resolved title. Tapping a user row calls sendToUser with that
 * user and the shared chats state. Both paths get the same payload, toast and dismiss callbacks.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.UserDto

import kotlinx.coroutines.CoroutineScope

internal class ShareSheetListContent(
    private val filteredChats: List<ChatDto>,
    private val searchMode: Boolean,
    private val filteredSearchUsers: List<UserDto>,
    private val currentUserId: Long,
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val payload: EntSharePayload,
    private val onToast: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val chatsDelegate: MutableState<List<ChatDto>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // Kept as a local so the count, the key and the row content all read the same list.
        val chats = filteredChats
        // Keys are prefixed with chat- or user-, so a chat and a user sharing id 7 still get
        // distinct keys, chat-7 and user-7.
        lazyListScope.items(
            count = chats.size,
            key = { "chat-${chats[it].id}" },
            contentType = { null },
            itemContent = { index ->
                    val chat = chats[index]
                    ShareChatRow(
                        chat = chat,
                        currentUserId = currentUserId,
                        onClick = {
                            scope.sendToChat(
                                api = api,
                                payload = payload,
                                onToast = onToast,
                                onDismiss = onDismiss,
                                targetChatId = chat.id,
                                // Untitled chats fall back to the other member's name, then to a numbered label
                                targetTitle = chat.title ?: chat.members.firstOrNull { it.id != currentUserId }?.displayName ?: "Чат #${chat.id}"
                            )
                        },
                    )
            },
        )

        // When false, no user rows are added and filteredSearchUsers is never read.
        if (searchMode) {
            val users = filteredSearchUsers
            // Unlike a chat tap, this path passes chatsDelegate, the mutable chats state, to
            // sendToUser together with the current user id.
            lazyListScope.items(
                count = users.size,
                key = { "user-${users[it].id}" },
                contentType = { null },
                itemContent = { index ->
                    val user = users[index]
                    ShareUserRow(
                        user = user,
                        onClick = {
                            scope.sendToUser(
                                api = api,
                                payload = payload,
                                chats = chatsDelegate,
                                currentUserId = currentUserId,
                                onToast = onToast,
                                onDismiss = onDismiss,
                                targetUser = user,
                            )
                        },
                    )
                },
            )
        }
    }
}
