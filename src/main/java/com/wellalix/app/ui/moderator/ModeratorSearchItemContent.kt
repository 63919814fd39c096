/*
 * Draws one moderator search result row for the UserDto at a given index. The row has a tappable
 * area with avatar, name and handle, followed by two text buttons. The class holds the list and
 * three callbacks. invoke takes a LazyItemScope and an index, and each callback gets that row's
 * dto.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar

internal class ModeratorSearchItemContent(
    private val items: List<UserDto>,
    private val onUserClick: (UserDto) -> Unit,
    private val onMute: (UserDto) -> Unit,
    private val onBan: (UserDto) -> Unit
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or get throws.
        val dto = this.items.get(index)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = 0.35f
                    )
                )
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this inner row all the width the two buttons leave free. A tap on a
            // button therefore never reaches onUserClick.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onUserClick.invoke(dto) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(
                    dto.displayName,
                    48.dp,
                    avatarUrl = dto.avatarUrl
                )
                // The padding comes before weight so the gap after the avatar sits inside the
                // column's share. The weight lets long text ellipsize rather than push the row
                // wider.
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank name, whether empty or only spaces, shows a fixed placeholder label.
                    // The Avatar above still receives the raw displayName.
                    var str = dto.displayName
                    if ((str.isBlank())) {
                        str = "Пользователь"
                    }
                    Text(
                        text = str,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The handle gets exactly one added "@": "bob" and "@bob" both become "@bob".
                    // An empty username gives just "@". A null username falls back to email.
                    var str2 = dto.username
                    if (str2 != null) {
                        str2 = "@" + str2.removePrefix("@")
                    } else {
                        str2 = dto.email
                    }
                    // orEmpty shows an empty line when username and email are both null.
                    Text(
                        text = str2.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Both buttons sit outside the clickable area and pass the same dto as the row tap.
            TextButton(
                onClick = { onMute.invoke(dto) }
            ) {
                Text("Мут")
            }
            TextButton(
                onClick = { onBan.invoke(dto) }
            ) {
                Text("Бан")
            }
        }
    }
}
