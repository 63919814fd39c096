/*
 * Fills a lazy list with pickable user rows and keeps the picked users in Compose state owned by
 * the caller. A lazy list receives this class as its content function. Each invoke reads the
 * query, the loading flag and the selection through the passed State objects, then adds headers,
 * rows and placeholders to the given scope. Tapping a row toggles that user in two parallel
 * states, an id set that drives the checkmarks and an id-to-user map of the picked users, and
 * clears the error text. Every tap writes both states, so they stay in step.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto

/**
 * Builds the member picker list: matching contacts first, then global search results,
 * with a placeholder row when a section has nothing to show.
 */
internal class CreateGroupListContent(
    private val filteredContacts: List<UserDto>,
    private val showGlobalSearch: Boolean,
    private val globalOnly: List<UserDto>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val selectedUsersDelegate: MutableState<Map<Long, UserDto>>,
    private val errorDelegate: MutableState<String?>,
    private val queryDelegate: MutableState<String>,
    private val loadingDelegate: State<Boolean>
) : Function1<LazyListScope, Unit> {
    /**
     * Only adds items to the scope, so it runs wherever the lazy list builds its content. Rows
     * read the selection state when they compose, so their checkmarks follow later changes to it.
     */
    override fun invoke(scope: LazyListScope) {
        // Delegated locals write assignments straight back to the caller's MutableState objects,
        // which is how a tap updates the shared selection.
        var selectedIds by selectedIdsDelegate
        var selectedUsers by selectedUsersDelegate
        var error by errorDelegate
        val query by queryDelegate
        val isLoading by loadingDelegate

        // The "No contacts yet" placeholder shows only when there are no contacts, the query is
        // blank and nothing is loading. A typed query with no matches shows no contacts row.
        if (filteredContacts.isNotEmpty()) {
            scope.item { Text("Contacts", style = MaterialTheme.typography.labelLarge) }
            // Lazy list keys must be unique, so ids must not repeat within a list or between this
            // section and the global one.
            scope.items(items = filteredContacts, key = { it.id }) { u ->
                val selected = u.id in selectedIds
                // The checkbox has no handler of its own, so the clickable row is the only toggle.
                ListItem(
                    headlineContent = { Text("@${u.username}") },
                    leadingContent = {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(AppAvatarContainer),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                u.initials,
                                style = MaterialTheme.typography.titleSmall,
                                color = Color.White,
                            )
                        }
                    },
                    trailingContent = {
                        Checkbox(checked = selected, onCheckedChange = null)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            error = null
                            // The map is updated before the id set on purpose, because both
                            // branches test membership in selectedIds. If the set changed first,
                            // the map would take the opposite branch.
                            selectedUsers =
                                if (u.id in selectedIds) {
                                    // Example: with selectedIds {3}, tapping user 5 adds 5 to u in
                                    // the map and makes the set {3, 5}. Tapping 3 then removes it
                                    // from both.
                                    selectedUsers - u.id
                                } else {
                                    selectedUsers + (u.id to u)
                                }
                            selectedIds =
                                if (u.id in selectedIds) {
                                    selectedIds - u.id
                                } else {
                                    selectedIds + u.id
                                }
                        },
                )
            }
        } else if (query.isBlank() && !isLoading) {
            scope.item { Text("No contacts yet", style = MaterialTheme.typography.bodyMedium) }
        }
        // Global rows appear only when global search is on and has results.
        if (showGlobalSearch && globalOnly.isNotEmpty()) {
            scope.item { Text("Global search", style = MaterialTheme.typography.labelLarge) }
            // Same id-based keys as the contacts section, sharing one key space with it.
            scope.items(items = globalOnly, key = { it.id }) { u ->
                val selected = u.id in selectedIds
                ListItem(
                    headlineContent = { Text("@${u.username}") },
                    leadingContent = {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(AppAvatarContainer),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                u.initials,
                                style = MaterialTheme.typography.titleSmall,
                                color = Color.White,
                            )
                        }
                    },
                    trailingContent = {
                        Checkbox(checked = selected, onCheckedChange = null)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Same toggle as the contacts rows: the error is cleared, then the map
                            // and then the id set are updated, in that order.
                            error = null
                            selectedUsers =
                                if (u.id in selectedIds) {
                                    selectedUsers - u.id
                                } else {
                                    selectedUsers + (u.id to u)
                                }
                            selectedIds =
                                if (u.id in selectedIds) {
                                    selectedIds - u.id
                                } else {
                                    selectedIds + u.id
                                }
                        },
                )
            }
        } else if (showGlobalSearch && globalOnly.isEmpty() && filteredContacts.isEmpty() && !isLoading) {
            // Shown only when global search is on, both lists are empty and nothing is loading.
            scope.item { Text("No users found", style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
