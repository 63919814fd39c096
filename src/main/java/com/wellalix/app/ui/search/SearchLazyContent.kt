/*
 * Builds the search screen's lazy list as a function over LazyListScope, so an instance can be
 * passed wherever list content is expected. invoke adds each section as a header item followed by
 * its rows, in the order phone, messages, recent, local, remote. showRecent chooses between the
 * recent section and the three query sections. User rows call viewModel.addToRecent before
 * onUserClick, while message rows set WebSocketManager.pendingScrollToMessageId first.
 */
package com.wellalix.app.ui.search

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto

/**
 * Fills the search result list: phone matches, then either message hits with local and
 * remote user matches, or the recent users when no query is active.
 */
internal class SearchLazyContent(
    private val localMatches: List<UserDto>,
    private val remoteOnly: List<UserDto>,
    private val messageResults: State<List<MessageDto>>,
    private val hasPhoneMatches: Boolean,
    private val phoneMatches: State<List<UserDto>>,
    private val showRecent: Boolean,
    private val recent: State<List<UserDto>>,
    private val viewModel: SearchViewModel,
    private val onUserClick: (Long, String) -> Unit,
    private val context: Context,
) : Function1<LazyListScope, Unit> {
    /**
     * The State-backed lists are read when invoke runs, while localMatches and remoteOnly are
     * fixed when the object is built.
     */
    override fun invoke(scope: LazyListScope) {
        // This section depends only on hasPhoneMatches and not on showRecent, so it can appear
        // above either the recent section or the query sections.
        if (hasPhoneMatches) {
            scope.item { PhoneSectionHeader() }
            val phoneList = phoneMatches.value
            // Rows are keyed by user.id, and lazy list keys must be unique across every section
            // emitted in the same call.
            scope.items(items = phoneList,
                key = { user: UserDto -> user.id }
            ) { user ->
                BizChatSearchResultRow(user = user, q = "", onClick = { viewModel.addToRecent(user)
                    onUserClick(user.id, user.displayName) }, modifier = Modifier.fillMaxWidth())
            }
        }
        if (!showRecent && messageResults.value.isNotEmpty()) {
            scope.item { MessageSectionHeader() }
            val messageList = messageResults.value
            // Message rows have no key, so they are tracked by position. A click passes
            // conversationId where user rows pass a user id.
            scope.items(items = messageList) { msg ->
                MessageSearchResultRow(msg = msg, onClick = { com.wellalix.app.core.WebSocketManager.pendingScrollToMessageId = msg.id
                    onUserClick(msg.conversationId, "Goto Chat") }, modifier = Modifier.fillMaxWidth())
            }
        }
        // If showRecent is true but recent is empty, only the phone section, if any, is emitted.
        if (showRecent && recent.value.isNotEmpty()) {
            scope.item { RecentSectionHeader() }
            val recentList = recent.value
            scope.items(items = recentList,
                key = { user: UserDto -> user.id }
            ) { user ->
                BizChatSearchResultRow(user = user, q = "", onClick = { viewModel.addToRecent(user)
                    onUserClick(user.id, user.displayName) }, modifier = Modifier.fillMaxWidth())
            }
        }
        // A section whose list is empty gets no header.
        if (!showRecent && localMatches.isNotEmpty()) {
            scope.item { LocalSectionHeader() }
            scope.items(items = localMatches,
                key = { user: UserDto -> user.id }
            ) { user ->
                BizChatSearchResultRow(user = user, q = "", onClick = { viewModel.addToRecent(user)
                    onUserClick(user.id, user.displayName) }, modifier = Modifier.fillMaxWidth())
            }
        }
        if (!showRecent && remoteOnly.isNotEmpty()) {
            scope.item { RemoteSectionHeader() }
            scope.items(items = remoteOnly,
                key = { user: UserDto -> user.id }
            ) { user ->
                BizChatSearchResultRow(user = user, q = "", onClick = { viewModel.addToRecent(user)
                    onUserClick(user.id, user.displayName) }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
