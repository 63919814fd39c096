/*
 * Adds one clickable row per candidate user to a lazy list, showing an avatar, the display name
 * and, when present, the @username. The class is itself a function of LazyListScope, so an
 * instance can be passed as list content. Tapping a row reports the username through onPick, or
 * the display name when the username is null.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.theme.brandAccent

internal class MentionPickerItems(
    private val candidates: List<UserDto>,
    private val onPick: (String) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Modifier order matters in each row: clipping first keeps the tint and click ripple inside
     * the rounded shape, and padding after clickable makes the padded area tappable.
     */
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by user id, so ids must be unique within candidates; the lazy list
        // rejects duplicate keys.
        scope.items(
            items = candidates,
            key = { it.id },
        ) { user ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(brandAccent.copy(alpha = 0.12f))
                    .clickable { onPick(user.username ?: user.displayName) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(
                    name = user.displayName,
                    size = 28.dp,
                    avatarUrl = user.avatarUrl,
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(
                        user.displayName,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // Users without a username get no handle line, only the display name.
                    user.username?.let {
                        Text(
                            "@$it",
                            color = brandAccent,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
