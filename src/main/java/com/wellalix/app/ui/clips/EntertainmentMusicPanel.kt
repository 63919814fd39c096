package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.YmDeviceAuthDto
import com.wellalix.app.data.model.YmShelfDto
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.launch

/** The music panel's tabs: the service's chart and the account's liked tracks. */
private val YmTabs = listOf("chart" to "Чарт", "likes" to "Мне нравится")

/**
 * The Music section: linking the music service (a device login through the backend), the open
 * tab's tracks, a tap plays the track with the list as queue; "Выйти" unlinks. The panel keeps its
 * own state; the link flag and name are remembered in the music preferences between visits.
 */
@Composable
internal fun EntertainmentMusicPanel(api: QchatApi, onToast: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("qchat_music_lib_v1", Context.MODE_PRIVATE) }
    val ymLinked = remember { mutableStateOf(prefs.getBoolean("ym_linked", false)) }
    val ymName = remember { mutableStateOf(prefs.getString("ym_name", null)) }
    val ymSource = remember { mutableStateOf(prefs.getString("ym_source", null).orEmpty()) }
    val ymAuth = remember { mutableStateOf<YmDeviceAuthDto?>(null) }
    val loading = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val ymSearchHint = remember { mutableStateOf("") }
    val ymTracks = remember { mutableStateOf(emptyList<MusicTrackDto>()) }
    val ymTab = remember { mutableStateOf("chart") }
    val likes = remember { mutableStateOf(emptyList<String>()) }
    val ymShelves = remember { mutableStateOf(emptyList<YmShelfDto>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val ymPlaylistTitle = remember { mutableStateOf<String?>(null) }
    val playingId = remember { mutableStateOf("") }
    val playingTrack = remember { mutableStateOf<MusicTrackDto?>(null) }
    val history = remember { mutableStateOf(loadHistory(context)) }
    LaunchedEffect(Unit) {
        refreshYmPanel(ymPlaylistTitle, ymTab, error, context, ymLinked, query, api, ymSearchHint, ymTracks, likes, ymShelves)
    }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = brandAccent)
        if (!ymLinked.value) {
            Text("Подключите Яндекс.Музыку, чтобы слушать свои треки", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = {
                scope.launch {
                    ymLoginFlow(api, context, ymAuth, ymLinked, ymName, ymSource, onToast, loading, query, ymSearchHint, ymTracks, ymTab, likes, ymShelves, error)
                }
            }) { Text("Подключить Яндекс.Музыку") }
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Яндекс.Музыка · ${ymName.value.orEmpty()}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(onClick = { scope.launch { unlinkYm(context, onToast, api, ymLinked, ymName, ymTracks) } }, content = ymUnlinkLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((id, label) in YmTabs) {
                TextButton(onClick = {
                    ymTab.value = id
                    scope.launch { runCatching { refreshYmTracks(context, ymLinked, query, api, ymSearchHint, ymTracks, ymTab, likes, ymShelves, error) } }
                }) { Text(label, color = if (ymTab.value == id) brandAccent else MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        (error.value ?: ymSearchHint.value.takeIf { ymTracks.value.isEmpty() && it.isNotBlank() })?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(ymTracks.value, key = { it.id }) { t ->
                Text(
                    "${t.title} · ${t.artist}",
                    Modifier.fillMaxWidth().clickable {
                        scope.launch { playYmTrack(onToast, ymTracks.value, context, t, api, likes, playingId, playingTrack, ymTracks, history) }
                    }.padding(vertical = 10.dp),
                    color = if (playingId.value == t.id) brandAccent else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
