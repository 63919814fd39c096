package com.wellalix.app.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.ui.theme.brandAccent

/**
 * The equaliser's presets, matched against the device's preset names in any case; "flat" is no
 * preset on most devices, so it switches the equaliser off.
 */
private val EqPresets = listOf("flat" to "Без эффектов", "normal" to "Обычный", "rock" to "Рок", "pop" to "Поп", "jazz" to "Джаз", "classical" to "Классика", "dance" to "Танцы")

/** The custom bands, lowest first, as a device's five-band equaliser has them. */
private val EqBands = listOf("60 Гц", "230 Гц", "910 Гц", "3.6 кГц", "14 кГц")

/**
 * The tab's mini bar while EntertainmentMediaService plays music, radio or a minimised clip: the
 * player's view, what plays, previous / play-pause / next, stop, and the equaliser (presets and custom
 * bands); a clip's "Развернуть плеер" hands its video id to [onExpand].
 */
@Composable
internal fun EntertainmentMiniBar(modifier: Modifier = Modifier, onExpand: (String) -> Unit) {
    val service = EntertainmentMediaService.playingService.collectAsState().value
    if (service != "music" && service != "radio" && service != "youtube") return
    val player = EntertainmentMediaService.exoPlayerOrNull() ?: return
    val context = LocalContext.current
    // Bumped on each player event, so the title and the play/pause icon follow the player.
    val tick = remember { mutableIntStateOf(0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) { tick.intValue++ }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    val eqOpen = remember { mutableStateOf(false) }
    val eqPreset = remember { mutableStateOf("flat") }
    val bands = remember { mutableStateOf(List(EqBands.size) { 0 }) }
    val events = tick.intValue
    val meta = player.mediaMetadata
    Column(modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                update = EntertainmentMiniBarPlayerBinder,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
            )
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                val title = meta.title?.toString().orEmpty()
                if (title.isBlank()) MiniBarNoTitleDash.invoke()
                else Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                meta.artist?.toString()?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            IconButton(onClick = { player.seekToPreviousMediaItem() }) { MiniBarPreviousIcon() }
            IconButton(onClick = { if (player.isPlaying) player.pause() else player.play() }) { key(events) { MiniBarPlayPauseIcon.invoke() } }
            IconButton(onClick = { player.seekToNextMediaItem() }) { MiniBarNextIcon.invoke() }
            IconButton(onClick = { eqOpen.value = !eqOpen.value }) {
                Icon(Icons.Filled.Equalizer, "Эквалайзер", tint = if (eqOpen.value) brandAccent else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { EntertainmentMediaService.stop(context) }) { MiniBarCloseIcon.invoke() }
        }
        if (service == "youtube") {
            TextButton(onClick = { onExpand(player.currentMediaItem?.mediaId.orEmpty()) }) { with(MiniBarExpandLabel) { invoke() } }
        }
        if (eqOpen.value) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                EqPresets.forEach { (id, label) ->
                    val active = eqPreset.value == id
                    Text(
                        label,
                        Modifier.clip(RoundedCornerShape(999.dp)).background(if (active) brandAccent.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f))
                            .clickable(onClick = EntertainmentMiniBarEqPresetAction(id, context, eqPreset)).padding(horizontal = 10.dp, vertical = 5.dp),
                        color = if (active) brandAccent else MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                    )
                }
            }
            EqBands.forEachIndexed { i, label ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.width(64.dp), fontSize = 12.sp)
                    Slider(bands.value[i].toFloat(), EntertainmentMiniBarBandSetter(bands, i), Modifier.weight(1f), valueRange = -15f..15f)
                    Text("${bands.value[i]} дБ", Modifier.width(48.dp), fontSize = 12.sp)
                }
            }
            TextButton(onClick = EntertainmentMiniBarEqCustomAction(context, bands)) { Text("Применить полосы", color = brandAccent) }
        }
    }
}
