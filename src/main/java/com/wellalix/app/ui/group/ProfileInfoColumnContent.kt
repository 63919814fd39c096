/*
 * Fills a column with a user's phone, email, bio and status rows, in that order, each drawn only
 * when its field is non-blank. After each of the first three, an inset divider is added only if a
 * later row in that order will also be drawn, so none trails the last. The status row is built
 * inline from an icon, a heading, an optional emoji image and text. A name row is appended when
 * phone, username and bio are all blank.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.TelegramInfoRow
import com.wellalix.app.ui.components.resolveMediaUrl

@Composable
internal fun ColumnScope.ProfileInfoColumnContent(other: UserDto) {
    val phoneRaw = other.phone
    // A blank phone is treated as absent, so a whitespace-only value draws no row.
    val phone = if (phoneRaw.isNullOrBlank()) {
        null
    } else {
        phoneRaw
    }
    if (phone != null) {
        TelegramInfoRow(
            "Телефон",
            phone,
            icon = Icons.Outlined.Phone
        )
        // A divider separates this row from any row that follows it
        if (!other.email.isNullOrBlank() || other.bio.isNotBlank() || other.statusText.isNotBlank() || !other.statusEmojiUrl.isNullOrBlank()) {
            // The 54 dp start inset equals the status row's 16 dp padding plus its 24 dp icon plus
            // its 14 dp spacer, so the line begins under the text rather than under the icon.
            HorizontalDivider(Modifier.padding(start = 54.dp))
        }
    }
    val emailRaw = other.email
    val email = if (emailRaw.isNullOrBlank()) {
        null
    } else {
        emailRaw
    }
    if (email != null) {
        TelegramInfoRow(
            "Email",
            email,
            icon = Icons.Outlined.Email
        )
        // Only later rows are checked; for example, email plus status but no bio still gets this
        // divider.
        if (other.bio.isNotBlank() || other.statusText.isNotBlank() || !other.statusEmojiUrl.isNullOrBlank()) {
            HorizontalDivider(Modifier.padding(start = 54.dp))
        }
    }
    if (other.bio.isNotBlank()) {
        TelegramInfoRow(
            "О себе",
            other.bio,
            icon = Icons.Outlined.Person
        )
        // Only the status row is checked here; the name row below never gets a divider before it.
        if (other.statusText.isNotBlank() || !other.statusEmojiUrl.isNullOrBlank()) {
            HorizontalDivider(Modifier.padding(start = 54.dp))
        }
    }
    if (other.statusText.isNotBlank() || !other.statusEmojiUrl.isNullOrBlank()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Mood,
                null,
                Modifier.size(24.dp),
                MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives this column all the width left after the icon and spacer.
            Column(Modifier.weight(1f)) {
                Text("Статус", fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val statusEmojiRaw = other.statusEmojiUrl
                    val statusEmojiUrl = if (statusEmojiRaw.isNullOrBlank()) {
                        null
                    } else {
                        statusEmojiRaw
                    }
                    if (statusEmojiUrl != null) {
                        // A non-blank URL can still resolve to null or blank; then neither image
                        // nor spacer is drawn, and the row shows just the heading and any text.
                        val resolvedUrl = resolveMediaUrl(statusEmojiUrl)
                        if (!resolvedUrl.isNullOrBlank()) {
                            AsyncImage(
                                model = resolvedUrl,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                contentScale = ContentScale.Fit
                            )
                            // The 6 dp gap appears only after a drawn image, so text shown alone
                            // starts flush.
                            Spacer(Modifier.width(6.dp))
                        }
                    }
                    if (other.statusText.isNotBlank()) {
                        Text(
                            other.statusText,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f)
                        )
                    }
                }
            }
        }
    }
    // Falls back to the display name when there is nothing else to show
    if (!(!other.phone.isNullOrBlank() || !other.username.isNullOrBlank() || other.bio.isNotBlank())) {
        // Reached only when phone, username and bio are all blank; email and status are not
        // checked, so a user with only an email gets both the Email row and this one.
        TelegramInfoRow(
            "Имя",
            other.displayName,
            icon = Icons.Outlined.Person
        )
    }
}
