/*
 * Draws one saved item as a right-aligned bubble row and renders one row of its action menu.
 * FavoriteBubble resolves the media URL once, then stacks the optional source label, a square
 * media tile, the body text and a pin mark inside a rounded, width-capped column. Gestures come in
 * at two levels: the whole row runs a tap and long-press detector, and the media tile has its own
 * click built from the selectMode, onClick and media callbacks it is given. In select mode a check
 * icon is drawn in front of the bubble, and its look depends on [selected].
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.FavoriteDto
import com.wellalix.app.ui.components.resolveMediaUrl

/**
 * One saved item as an outgoing bubble: notes and captions as text, photos and videos as a tile.
 * A tap or long press anywhere goes to [onClick] / [onLongClick]; a tap on the media goes through
 * FavoriteBubbleImageTap / FavoriteBubbleVideoTap, which send it to [onClick] in select mode.
 */
@Composable
internal fun FavoriteBubble(
    f: FavoriteDto,
    isNote: Boolean,
    isDark: Boolean,
    bubbleOut: Color,
    bubbleIn: Color,
    selectMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMediaClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
) {
    // A null or blank mediaUrl never reaches resolveMediaUrl and gives null, which hides the tile;
    // with no tile, a body of "Фото" or "Видео" is shown as ordinary text.
    val media = f.mediaUrl?.takeIf { it.isNotBlank() }?.let { resolveMediaUrl(it) }
    // Only the exact content type "video" gets the play overlay and the video tap; any other
    // value, null included, is treated as a photo.
    val isVideo = f.contentType == "video"
    // Notes are mine and stand on the right in the outgoing colour; forwarded items use the incoming one.
    val bg = if (isNote) bubbleOut else bubbleIn
    // Text colour depends on isDark alone, not on which bubble colour was chosen.
    val textColor = if (isDark) Color.White else Color.Black
    Row(
        Modifier
            .fillMaxWidth()
            .pointerInput(selectMode) {
                // The detector restarts only when selectMode changes, so it keeps the onClick and
                // onLongClick from the composition in which it last started.
                detectTapGestures(onTap = FavoriteBubbleTapOffset(onClick), onLongPress = FavoriteBubbleLongPressOffset(onLongClick))
            }
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selected items get a blue check with a content description; unselected ones get a 25%
        // alpha check with none.
        if (selectMode) {
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = if (selected) "Выбрано" else null,
                tint = if (selected) Color(0xFF3B82F6) else textColor.copy(alpha = 0.25f),
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        // The bubble is capped at 300dp, and it is clipped before the background so the fill
        // follows the 16dp corners.
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .padding(8.dp),
        ) {
            // The label is shown only when it is non-blank, in the same blue as the selection
            // check.
            f.sourceLabel?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFF3B82F6), fontSize = 12.sp)
            }
            if (media != null) {
                // The Box centres the play icon over the 220dp square tile, which is cropped to
                // fill it.
                Box(contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = media,
                        contentDescription = if (isVideo) "Видео" else "Фото",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(
                                onClick = if (isVideo) FavoriteBubbleVideoTap(selectMode, onClick, onVideoClick, media)
                                else FavoriteBubbleImageTap(selectMode, onClick, media, onMediaClick),
                            ),
                    )
                    // The play icon has no click of its own; taps on it fall to the tile under it.
                    if (isVideo) Icon(Icons.Default.PlayArrow, null, tint = Color.White, modifier = Modifier.size(40.dp))
                }
            }
            // Default media captions are not repeated under the tile.
            if (f.body.isNotBlank() && !(media != null && (f.body == "Фото" || f.body == "Видео"))) {
                // For example, a photo with body "Фото" shows only the tile, while a photo with
                // body "sunset" shows the tile and the word below it.
                Text(f.body, color = textColor, fontSize = 15.sp)
            }
            // The pin mark sits at the bubble's end edge, below all content.
            if (f.isPinned) {
                Icon(Icons.Default.PushPin, contentDescription = "Закреплено", tint = textColor.copy(alpha = 0.5f), modifier = Modifier.size(12.dp).align(Alignment.End))
            }
        }
    }
}

/** One row of the saved item's action menu. */
@Composable
internal fun FavoriteMenuItem(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // The whole padded row is clickable because padding is applied after clickable; the icon has
    // no description since the label names the action.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = color, fontSize = 15.sp)
    }
}
