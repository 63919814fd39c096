/*
 * Shows a modal bottom sheet where the user picks how long to mute a chat, or unmutes it if it is
 * already muted. MuteDurationSheet builds the sheet and a fixed list of durations, and draws each
 * choice with MuteOptionRow. A click on any row first reports the choice through onSelectMinutes
 * and then calls onDismiss, so the caller gets the selection before the close request. Closing the
 * sheet any other way calls only onDismiss, with no selection.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.theme.brandAccent

/**
 * Bottom sheet for choosing how long to mute a chat. If the chat is already muted, an option to
 * turn notifications back on is shown first. [onSelectMinutes] gets `null` to unmute, otherwise
 * the mute duration in minutes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MuteDurationSheet(
    chatTitle: String,
    currentlyMuted: Boolean,
    onDismiss: () -> Unit,
    onSelectMinutes: (Int?) -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // (minutes, label) pairs; "forever" is one year in minutes
    val options: List<Pair<Int, String>> = listOf(
        60 to "На 1 час",
        60 * 8 to "На 8 часов",
        60 * 48 to "На 2 дня",
        60 * 24 * 365 to "Навсегда",
    )

    // onDismissRequest fires on a swipe down or a tap outside the sheet, and onSelectMinutes is
    // not called then.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // navigationBarsPadding keeps the last option above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(
                "Без звука",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
            )
            Text(
                chatTitle,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.padding(top = 8.dp))

            // The unmute row and its divider appear only when currentlyMuted is true. The duration
            // rows are always shown, so a muted chat can also be muted again for a new length of
            // time.
            if (currentlyMuted) {
                // Passing null rather than a number of minutes is what marks an unmute. The row
                // then calls onDismiss after the selection.
                MuteOptionRow(
                    icon = Icons.Default.Notifications,
                    label = "Включить уведомления",
                    accent = true,
                    onClick = { onSelectMinutes(null); onDismiss() },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                )
            }

            // Rows appear in list order and each passes its value unchanged. For example, the
            // 8-hour row sends 480 and the 2-day row sends 2880.
            options.forEach { (minutes, label) ->
                MuteOptionRow(
                    icon = Icons.Default.NotificationsOff,
                    label = label,
                    accent = false,
                    onClick = { onSelectMinutes(minutes); onDismiss() },
                )
            }
        }
    }
}

/**
 * Draws one full-width, tappable option. When accent is true, the icon and text use brandAccent
 * and the text is medium weight. Otherwise they use onSurface and normal weight.
 */
@Composable
private fun MuteOptionRow(
    icon: ImageVector,
    label: String,
    accent: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the touch area also covers the padded space around the
    // icon and label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services rely
        // on the label text instead.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (accent) brandAccent else MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.width(16.dp))
        Text(
            label,
            color = if (accent) brandAccent else MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = if (accent) FontWeight.Medium else FontWeight.Normal,
        )
    }
}
