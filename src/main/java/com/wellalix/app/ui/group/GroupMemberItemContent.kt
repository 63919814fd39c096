/*
 * Renders one row of a group or channel member list for the item at a given index. Each row
 * compares the member's id with meState to mark the viewer's own entry, works out a role label,
 * and shows a more button only when the viewer's flags allow managing that member. Pressing it
 * writes the member into the shared memberMenuFor state rather than acting directly.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar

class GroupMemberItemContent(
    private val items: List<UserDto>,
    private val myRole: String?,
    private val meState: State<Long>,
    private val isChannel: Boolean,
    private val canAdmin: Boolean,
    private val isOwner: Boolean,
    private val memberMenuFor: MutableState<UserDto?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val dto = items[index]
        // Reading meState.value here makes the row recompose when the viewer id changes.
        val isMe = dto.id == meState.value
        // Own entry may lack a role in the member list; fall back to the caller's role.
        val role = dto.role ?: if (isMe) myRole else null
        ListItem(
            headlineContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(dto.displayName, fontWeight = FontWeight.SemiBold)
                    if (isMe) {
                        Text(" (me)", style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            supportingContent = {
                Text(
                    when {
                        // For example, a null role in a channel gives Subscriber, and admin gives
                        // Admin in either kind. Any other role string is treated like null.
                        role == "owner" -> "Owner"
                        role == "admin" -> "Admin"
                        isChannel -> "Subscriber"
                        else -> "Member"
                    },
                )
            },
            leadingContent = {
                Avatar(
                    name = dto.displayName,
                    size = 44.dp,
                    avatarUrl = dto.avatarUrl,
                )
            },
            trailingContent = {
                // Owners can't be managed; admins only by the owner.
                if (
                    !isMe &&
                    canAdmin &&
                    dto.role != "owner" &&
                    (isOwner || dto.role != "admin")
                ) {
                    // The check above reads dto.role without the fallback, which is enough because
                    // the viewer's own row is excluded. For example, an admin viewer who is not
                    // the owner sees no button on another admin.
                    IconButton(onClick = { memberMenuFor.value = dto }) {
                        Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "More")
                    }
                }
            },
        )
        // Drawn after every row, the last one included, and inset 72 dp so it starts past the
        // avatar.
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
    }
}
