package com.wellalix.app.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.components.TelegramPlate

// Settings plate of the chat info screen: mute, pin, wallpaper, export and clear.
// In compact mode the mute and wallpaper rows are hidden.
@Composable
private fun ChatInfoSettingsPlate(
    muted: Boolean,
    pinned: Boolean,
    onMuteToggle: (Boolean) -> Unit,
    onMuteClick: () -> Unit,
    onPinToggle: () -> Unit,
    onWallpaper: () -> Unit,
    onExport: () -> Unit,
    onClear: () -> Unit,
    compactForQubi20: Boolean = false,
) {
    TelegramPlate {
        if (!compactForQubi20) {
            // The switch shows notifications as on, so it is checked when not muted, and
            // onMuteToggle receives the new muted value (!it). Tapping the row calls onMuteClick
            // instead, a separate action from the switch.
            ListItem(
                headlineContent = { Text(if (muted) "Включить уведомления" else "Отключить уведомления") },
                supportingContent = { Text(if (muted) "Чат в беззвучном режиме" else "Обычные уведомления") },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.VolumeUp, null) },
                trailingContent = { Switch(checked = !muted, onCheckedChange = { onMuteToggle(!it) }) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.clickable { onMuteClick() },
            )
            // Each divider belongs to the row above it and is hidden along with it, so compact
            // mode never begins the plate with a divider or stacks two together.
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        }
        // The switch ignores its new checked value. Both the switch and the row call onPinToggle,
        // so the caller must flip the pinned state itself.
        ListItem(
            headlineContent = { Text("Закрепить сверху") },
            leadingContent = { Icon(Icons.Default.PushPin, null) },
            trailingContent = { Switch(checked = pinned, onCheckedChange = { onPinToggle() }) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { onPinToggle() },
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        if (!compactForQubi20) {
            ListItem(
                headlineContent = { Text("Обои чата") },
                leadingContent = { Icon(Icons.Default.Wallpaper, null) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.clickable { onWallpaper() },
            )
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        }
        ListItem(
            headlineContent = { Text("Экспорт в TXT") },
            leadingContent = { Icon(Icons.AutoMirrored.Filled.Article, null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { onExport() },
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        // This is the last row, so no divider follows it. The error colour marks clearing as
        // destructive.
        ListItem(
            headlineContent = { Text("Очистить чат", color = MaterialTheme.colorScheme.error) },
            leadingContent = { Icon(Icons.Default.CleaningServices, null, tint = MaterialTheme.colorScheme.error) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { onClear() },
        )
    }
}
