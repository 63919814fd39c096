/*
 * Renders one station row of a lazy radio list, taking the station at index from items. The active
 * flag, from comparing playingIdState with the station id, drives the tinted background, the
 * status text and the pause or play icon. Tapping the row hands both playing states to
 * RadioStationPlayAction. The share button passes the station and sharePayloadState to
 * RadioStationShareAction.
 */
package com.wellalix.app.ui.clips

import android.content.Context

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
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.wellalix.app.ui.theme.brandAccent

/**
 * items supplies only the row shown at index, which must be within its bounds or get throws. The
 * separate stations list is passed only to the play action.
 */
@Composable
fun LazyItemScope.EntertainmentRadioPanelItem(
    items: List<RadioStationDto>,
    playingIdState: MutableState<String?>,
    context: Context,
    onToast: (String) -> Unit,
    stations: List<RadioStationDto>,
    playingStationState: MutableState<RadioStationDto?>,
    sharePayloadState: MutableState<EntSharePayload?>,
    index: Int
) {
    // Nested lambdas below rebind it, so inside them it means the bitrate or the joined tags, not
    // this station.
    val it = items.get(index)
    // Reading the shared state here makes the row recompose whenever another station starts or
    // stops playing.
    val active = playingIdState.value == it.id
    // Clipping before the background rounds the tint, and padding after clickable keeps the whole
    // row as the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (active) brandAccent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)).clickable(onClick = RadioStationPlayAction(active, context, it, onToast, stations, playingIdState, playingStationState)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val logoUrl = absUrl(it.logoUrl)
        // When absUrl yields null, a placeholder of the same size keeps the titles aligned across
        // rows.
        if (logoUrl != null) {
            AsyncImage(model = logoUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)))
        } else {
            Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface), contentAlignment = Alignment.Center) {
                Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, tint = brandAccent)
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) lets the text take the leftover width, so the icons stay at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = it.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Live marker or bitrate, then up to three tags; falls back to a generic label.
            val status = buildString {
                // An active row hides the bitrate. A null or zero bitrate adds nothing.
                if (active) append("В эфире") else it.bitrateKbps()?.takeIf { it > 0 }?.let { append("${it} kbps") }
                // Example: an inactive station at 128 kbps tagged rock, pop, jazz, indie reads
                // "128 kbps · rock · pop · jazz". The separator is added only when the bitrate was
                // written.
                it.tags.take(3).joinToString(" · ").takeIf { it.isNotBlank() }?.let { if (isNotEmpty()) append(" · "); append(it) }
                // Only an inactive station with no usable bitrate and no tags reaches this
                // fallback label.
                if (isEmpty()) append("Радио")
            }
            Text(text = status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // This icon only shows the state and does nothing on tap itself. Taps on it go to the
        // row's click.
        Icon(imageVector = if (active) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null, tint = brandAccent)
        // The IconButton handles its own click, so sharing does not also fire the row's play
        // action.
        IconButton(onClick = RadioStationShareAction(it, sharePayloadState)) {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null)
        }
    }
}
