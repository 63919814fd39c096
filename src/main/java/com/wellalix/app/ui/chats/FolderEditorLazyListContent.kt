/*
 * Fills the folder editor's lazy list with one selectable row per chat, plus a placeholder item
 * when there are none. Each row works out its title, subtitle and avatar from the chat and its
 * private peer. Rows read and replace one shared set of selected chat ids, so a toggle in any row
 * recomposes it with the new checked state.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.OfficialAccounts
import com.wellalix.app.ui.components.QchatCheckBox

internal class FolderEditorLazyListContent(
    private val filtered: List<ChatDto>,
    private val currentUserId: Long,
    private val selectedDelegate: MutableState<Set<Long>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // On an empty list the placeholder is added and the items call below still runs, with a
        // count of zero, so it adds no rows.
        if ((filtered.isEmpty())) {
            listScope.item(content = NoChatsItem)
        }
        val list = filtered
        // Each row's key comes from the list and a per-chat lambda, which casts every element to
        // ChatDto.
        val key = FolderEditorItemsKey({ FolderEditorChatIdLambda(it as ChatDto) }, list)
        val contentType = FolderEditorItemsContentType(FolderEditorNoContentType, list)
        // Each index builds a fresh row object from the same list, user id and selection state,
        // then composes it in this item scope.
        listScope.items(list.size, key, contentType) { index ->
            FolderEditorChatItem(list, currentUserId, selectedDelegate)(this, index)
        }
    }
}

// One selectable chat row: avatar, title and subtitle, and a checkbox bound to the selected chat ids.
private class FolderEditorChatItem(
    private val items: List<ChatDto>,
    private val currentUserId: Long,
    private val selectedDelegate: MutableState<Set<Long>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val chat = items[index]
        // The peer is resolved against the current user and may be null, which drives the title,
        // subtitle and avatar fallbacks below.
        val peer = privatePeer(chat, currentUserId)
        // A chat whose myRole is "support_desk" is not treated as support, so its title comes from
        // the later branches instead.
        val isSupport = OfficialAccounts.isSupport(peer) && chat.myRole != "support_desk"
        val isUpdates = OfficialAccounts.isUpdates(peer)
        val isAuth = OfficialAccounts.isAuth(peer)
        val isDev = OfficialAccounts.isDev(peer)
        val isQubiGpt = OfficialAccounts.isQubiGpt(peer)
        val isQubiMod = OfficialAccounts.isQubiMod(peer)

        // Private chats show the official account title or the peer's name; channels and groups their own title.
        val title = if (chat.type != "channel" && chat.type != "group") {
            // Branches are checked in order, so a peer matching several official-account checks
            // gets the first matching title.
            when {
                isQubiGpt -> OfficialAccounts.qubiGptTitle()
                isSupport -> "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430"
                isUpdates -> OfficialAccounts.updatesTitle()
                isAuth -> OfficialAccounts.authTitle()
                isDev -> OfficialAccounts.devTitle()
                isQubiMod -> OfficialAccounts.qubiModTitle()
                else -> peer?.displayName ?: chat.title ?: "\u0427\u0430\u0442"
            }
        } else {
            // A blank title counts as missing, so a channel titled with only spaces still gets the
            // channel default.
            chat.title?.takeIf { it.isNotBlank() }
                ?: if (chat.type == "channel") "\u041a\u0430\u043d\u0430\u043b" else "\u0413\u0440\u0443\u043f\u043f\u0430"
        }

        val subtitle = when {
            chat.type == "channel" -> if (!chat.slug.isNullOrBlank()) {
                "\u043a\u0430\u043d\u0430\u043b \u00b7 @" + chat.slug
            } else {
                "\u043a\u0430\u043d\u0430\u043b"
            }
            chat.type == "group" -> "\u0433\u0440\u0443\u043f\u043f\u0430"
            // A peer with username "x" shows "@x". A peer without a username gets the same text as
            // a chat with no peer.
            peer != null -> peer.username?.let { "@$it" } ?: "\u043b\u0438\u0447\u043d\u044b\u0439 \u0447\u0430\u0442"
            else -> "\u043b\u0438\u0447\u043d\u044b\u0439 \u0447\u0430\u0442"
        }

        // Reading the state here makes the row recompose whenever the selection set is replaced,
        // which keeps checked current for the click handler.
        val checked = selectedDelegate.value.contains(chat.id)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A tap anywhere on the row flips membership. It assigns a new set rather than
                    // changing the old one, so the state change is seen.
                    selectedDelegate.value = if (checked) {
                        selectedDelegate.value - chat.id
                    } else {
                        selectedDelegate.value + chat.id
                    }
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only chats of type "private" use the peer's avatar. Every other type, even one that
            // got a peer-based title, uses the chat's own avatar.
            Avatar(
                title,
                42.dp,
                avatarUrl = if (chat.type == "private") peer?.avatarUrl else chat.avatarUrl
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the leftover width, so the checkbox stays at
            // the end and long text is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The checkbox sets membership from the reported value instead of flipping it, so
            // adding an id that is already present leaves the set unchanged.
            QchatCheckBox(checked, { isChecked ->
                selectedDelegate.value = if (isChecked) {
                    selectedDelegate.value + chat.id
                } else {
                    selectedDelegate.value - chat.id
                }
            })
        }
    }
}
