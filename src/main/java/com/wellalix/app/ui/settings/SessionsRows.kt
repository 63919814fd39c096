package com.wellalix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.SessionDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.theme.brandAccent
import com.wellalix.app.ui.util.QchatTime

/** Rounded card that holds one or more settings rows, so each list section reads as one block. */
@Composable
fun SettingsGroup(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
    ) { content() }
}

/**
 * One settings row: tinted icon badge, title and optional subtitle; tappable only with [onClick].
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    showChevron: Boolean = true,
    iconTint: Color = brandAccent,
    iconBackground: Color = brandAccent.copy(alpha = 0.12f),
    onClick: (() -> Unit)? = null,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(iconBackground), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            if (subtitle != null) Text(subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary)
        }
        if (showChevron && onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
        }
    }
}

/** Device, place and last activity of one session; a "Terminate" button when [canTerminate]. */
@Composable
fun SessionRow(dto: SessionDto, canTerminate: Boolean, onTerminate: () -> Unit) {
    val where = listOfNotNull(dto.platform, dto.ip, dto.city, dto.country).filter { it.isNotBlank() }
    val time = QchatTime.formatSession(dto.lastActiveAt)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            SettingsRow(
                icon = Icons.Filled.PhoneAndroid,
                title = dto.displayTitle(),
                subtitle = (where + listOf(time)).filter { it.isNotBlank() }.joinToString(" · "),
                showChevron = false,
            )
        }
        if (canTerminate) {
            TextButton(onClick = onTerminate) { Text("Terminate", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Row of the list form; every listed session can be revoked while [revokeEnabled]. */
@Composable
internal fun SessionRow(session: SessionDto, onRevoke: () -> Unit, revokeEnabled: Boolean) =
    SessionRow(dto = session, canTerminate = !session.current && revokeEnabled, onTerminate = onRevoke)

/** A blocked user with an "Unblock" button, disabled while another action runs. */
@Composable
fun BlockedRow(u: UserDto, busy: Boolean, onUnblock: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            SettingsRow(icon = Icons.Filled.Person, title = u.displayName, subtitle = u.username?.let { "@$it" }, showChevron = false)
        }
        TextButton(onClick = onUnblock, enabled = !busy) { Text("Unblock") }
    }
}

/** A blocked user known only by id (the list form). */
@Composable
internal fun BlockedUserRow(userId: Long, onUnblock: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            SettingsRow(icon = Icons.Filled.Person, title = "ID $userId", showChevron = false)
        }
        TextButton(onClick = onUnblock) { Text("Разблокировать") }
    }
}

/** Error text on the error container colour. */
@Composable
internal fun SessionsErrorBanner(message: String) {
    Text(
        message,
        color = MaterialTheme.colorScheme.onErrorContainer,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.errorContainer).padding(12.dp),
    )
}

/** "Active sessions" title and explanation. */
@Composable
internal fun LazyItemScope.SessionsOverviewCard() = ActiveSessionsHeader()

/** Asks to end every other session; the caller confirms first. */
@Composable
internal fun TerminateAllButton(enabled: Boolean, onRequest: () -> Unit) {
    TextButton(onClick = onRequest, enabled = enabled) { TerminateAllLabel() }
}

/** Shown when the server lists no sessions. */
@Composable
internal fun LazyItemScope.EmptySessionsHint() = EmptySessionsHintContent()

/** Header of the blocked users section. */
@Composable
internal fun LazyItemScope.BlockedSenderPrivacyCard() = BlockedSectionHeader()

/** Shown when nobody is blocked. */
@Composable
internal fun EmptyBlockedHint() = EmptyHint(
    { EmptyBlockedIcon() },
    "Никого нет",
    "Заблокированные пользователи появятся здесь.",
)
