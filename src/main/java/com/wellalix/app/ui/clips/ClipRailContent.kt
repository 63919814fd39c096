/*
 * Composes a vertical rail of clip controls: a channel avatar card on top, then like, comments,
 * share and related-load buttons spaced 10 dp apart. The class is itself the composable lambda and
 * takes an AnimatedVisibilityScope so it fits where animated content is expected, though the scope
 * is never read here. Every click goes to a small action object built from the constructor values,
 * so this class only lays out and wires. The MutableState fields belong to the caller and are only
 * forwarded to those actions, while liked and relatedLoading are plain snapshots read during
 * composition.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.ClipItemDto

/**
 * Because liked and relatedLoading are plain Booleans, the caller must build a new instance for
 * the rail to show changed values.
 */
internal class ClipRailContent(
    private val dto: ClipItemDto,
    private val onOpenChannel: (ClipItemDto) -> Unit,
    private val liked: Boolean,
    private val relatedLoading: Boolean,
    private val onNeedRelated: (ClipItemDto, (String) -> Unit) -> Unit,
    private val context: Context,
    private val onLikeChanged: (ClipItemDto, Boolean) -> Unit,
    private val descInitialTab: MutableIntState,
    private val showDesc: MutableState<Boolean>,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
    private val pendingRelatedScrollId: MutableState<String?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope): Unit {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Clip comes before background, border and clickable, so the fill, the outline and the
            // touch ripple all follow the 18 dp rounded corners; padding comes last, so the 6 dp
            // inset is still tappable.
            Column(modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF0E1621).copy(alpha = 0.42f))
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(18.dp))
                .clickable(
                    onClick = OpenChannelAction(dto, onOpenChannel)
                )
                .padding(6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The faint white circle stays visible behind an image that has not loaded yet and
                // behind the initial.
                Box(modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.10f)), contentAlignment = Alignment.Center) {
                    if (dto.thumbUrl.isNotBlank()) {
                        AsyncImage(model = dto.thumbUrl, contentDescription = dto.channelTitle, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        // Takes the first letter of the trimmed title and uppercases it: " mia"
                        // gives "M", and a blank title gives "?".
                        val initial = dto.channelTitle.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                        Text(text = initial, color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Icon, tint and active state all follow liked: a filled pink heart when true, an
            // outlined white one when false.
            YtRailAction(icon = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, text = "Нравится", tint = if (liked) Color(0xFFFF4D6D) else Color.White, active = liked, onClick = LikeToggleAction(context, dto, onLikeChanged))
            YtRailAction(icon = Icons.Filled.ChatBubbleOutline, text = "Комменты", onClick = ShowDescriptionAction(descInitialTab, showDesc))
            YtRailAction(icon = Icons.Filled.Share, text = "Поделиться", onClick = ShareClipAction(context, dto))
            YtRailAction(icon = Icons.Filled.Sync, text = "Ремикс", onClick = RelatedLoadAction(relatedLoading, onNeedRelated, dto, chromeVisible, chromeBump, pendingRelatedScrollId))
        }
    }
}
