/*
 * Draws one pinned favorite as a full-width tappable banner: a pin icon, a fixed label, a
 * separator and a one-line preview of the favorite. A tap calls jumpToPinnedFavorite with this
 * pin's id, then moves the shared active-pin index to the next pin, wrapping to 0 after the last.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.FavoriteDto
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PinnedFavoriteRow(
    pin: FavoriteDto,
    pinnedItems: List<FavoriteDto>,
    pinIdx: Int,
    scope: CoroutineScope,
    itemsState: State<List<FavoriteDto>>,
    listState: LazyListState,
    activePinIndexState: MutableIntState
) {
    // clickable comes before padding, so taps on the padded edges also count.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                jumpToPinnedFavorite(scope, itemsState, listState, pin.id)
                // Guards the modulo: with an empty list it would divide by zero, and with one pin
                // the index stays 0 anyway.
                if (pinnedItems.size > 1) {
                    // Example: with 3 pins and pinIdx 2, (2 + 1) % 3 = 0 wraps to the first pin.
                    activePinIndexState.value = (pinIdx + 1) % pinnedItems.size
                }
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.PushPin,
            null,
            modifier = Modifier.size(18.dp),
            tint = brandAccent
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Закреплённое сообщение",
            color = brandAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = " | ",
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp
        )
        // weight(1f) gives the preview all width the fixed pieces leave, and long text ends in an
        // ellipsis on one line.
        Text(
            text = favoritePreview(pin),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
