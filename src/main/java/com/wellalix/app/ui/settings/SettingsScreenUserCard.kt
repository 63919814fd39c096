/*
 * Draws a profile card from the observed user state. The card is a row with an avatar, a text
 * column and a trailing chevron. Every field allows a null user and falls back to placeholder
 * text, so the card still renders while the state is empty.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.StyledDisplayName
import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun ColumnScope.SettingsScreenUserCard(userState: State<UserDto?>) {
    // Reading the state here subscribes this composable, so the card recomposes whenever the user
    // value changes.
    val user = userState.value
    Row(
        Modifier.padding(16.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // With no user, the avatar gets a fixed placeholder name and a null URL and frame.
        Avatar(
            name = user?.displayName ?: "?",
            size = 64.dp,
            avatarUrl = user?.avatarUrl,
            avatarFrame = user?.avatarFrame
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all the width left after the avatar, the spacer and the
        // chevron, so the chevron stays at the row's end.
        Column(
            Modifier.weight(1f),
            Arrangement.Top,
            Alignment.Start
        ) {
            // The name wraps to at most two lines, and a null user shows a fixed placeholder
            // string.
            StyledDisplayName(
                name = user?.displayName ?: "Пользователь",
                nameColors = user?.nameColor,
                namePlate = user?.namePlate,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                maxLines = 2,
                defaultColor = MaterialTheme.colorScheme.onSurface
            )
            // The handle appears only for a non-null username; an empty username still renders a
            // bare "@".
            val username = user?.username
            if (username != null) {
                Text(
                    text = "@$username",
                    color = brandAccent,
                    fontSize = 15.sp
                )
            }
            // The bio is skipped when it is null, empty or only whitespace, and its 4dp spacer
            // goes with it, so no stray gap is left.
            val bio = user?.bio
            if (bio != null) {
                if (bio.isBlank().not()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = bio,
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 14.sp
                    )
                }
            }
            // The status follows the same rule as the bio, with a smaller 2dp gap.
            val statusText = user?.statusText
            if (statusText != null) {
                if (statusText.isBlank().not()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = statusText,
                        color = brandAccent,
                        fontSize = 13.sp
                    )
                }
            }
        }
        // The chevron has no content description, so accessibility services announce nothing for
        // it.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}
