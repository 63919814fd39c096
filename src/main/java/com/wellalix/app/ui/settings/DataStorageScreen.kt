/*
 * Shows local storage use with a clear-cache button, plus auto-download switches for Wi-Fi and for
 * mobile networks. All values come from four SettingsViewModel flows, collected as Compose state.
 * The cache figures are requested again each time the screen opens. Each switch reads one bit of a
 * per-network mask and asks the view model to flip only that bit. The switches are generated from
 * MediaKinds, so both network sections always list the same kinds in the same order.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.util.AutoDownloadPolicy

/**
 * Pairs each AutoDownloadPolicy bit with its label. Both network sections loop over this one list,
 * so adding a pair here adds a switch to each section, and the list order is the row order.
 */
private val MediaKinds = listOf(
    AutoDownloadPolicy.PHOTOS to "Фото",
    AutoDownloadPolicy.VIDEOS to "Видео",
    AutoDownloadPolicy.AUDIO to "Аудио",
    AutoDownloadPolicy.FILES to "Файлы",
)

/**
 * Divides by 1,048,576 (2^20) and keeps one decimal. For example, 5,242,880 bytes gives "5.0 МБ"
 * and 1,500,000 bytes (1.43) gives "1.4 МБ". String.format uses the default locale, so the decimal
 * separator may be a comma.
 */
private fun mb(bytes: Long) = "%.1f МБ".format(bytes / 1_048_576.0)

/**
 * Data and storage: what the local cache holds (refreshed on open) with a clear button, and the
 * auto-download bits per network, each switch flipping one bit of the stored mask.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataStorageScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val stats by viewModel.cacheStats.collectAsState()
    val clearing by viewModel.cacheClearing.collectAsState()
    val message by viewModel.cacheMessage.collectAsState()
    val ds by viewModel.dataStoragePrefs.collectAsState()
    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition. Until it finishes, the rows show whatever cacheStats already held.
    LaunchedEffect(Unit) { viewModel.refreshCacheStats() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Данные и память") }, navigationIcon = { BackIconButton(onBack).Content() }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader("Память")
            ListItem(headlineContent = { Text("Сообщения: ${stats.messageCount}") }, supportingContent = { Text(mb(stats.messagesBytes)) })
            // The media figure is the sum of mediaBytes and cacheBytes, so both kinds of storage
            // are reported under one row.
            ListItem(headlineContent = { Text("Медиа") }, supportingContent = { Text(mb(stats.mediaBytes + stats.cacheBytes)) })
            // Disabled while cacheClearing is true, so repeated taps cannot start a second clear
            // during the first.
            Button(
                onClick = { viewModel.clearCache() },
                enabled = !clearing,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) { Text("Очистить кэш") }
            // The result text appears only when cacheMessage is non-null.
            message?.let { Text(it, Modifier.padding(16.dp)) }
            SettingsSectionHeader("Автозагрузка по Wi-Fi")
            // Parsed as (mask and bit) != 0, because infix calls bind tighter than !=. For
            // example, a mask of 5 and a bit of 4 gives 4, so the switch shows on.
            MediaKinds.forEach { (bit, title) ->
                SettingsToggleItem(title = title, checked = ds.autoDownloadWifi and bit != 0,
                    onChange = { viewModel.toggleAutoDownloadWifi(bit) })
            }
            // Reads autoDownloadMobile, a mask kept separately from the Wi-Fi one. Toggling a kind
            // here leaves its Wi-Fi switch unchanged.
            SettingsSectionHeader("Автозагрузка по мобильной сети")
            MediaKinds.forEach { (bit, title) ->
                SettingsToggleItem(title = title, checked = ds.autoDownloadMobile and bit != 0,
                    onChange = { viewModel.toggleAutoDownloadMobile(bit) })
            }
        }
    }
}
