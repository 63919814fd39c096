/*
 * Draws one tappable grid cell for the clip at items[index]: a rounded, bordered card with a
 * cropped thumbnail, a darkening gradient, optional YouTube counts, and the title and channel
 * name. The shortsLayout flag switches between a tall 420dp card with 18dp corners and a 220dp
 * card with 16dp corners. The showYtStats flag does two things: it picks absYtThumb over thumbUrl
 * for the image, and it turns on the stats line. Box children stack in declaration order, so the
 * gradient covers the image and the texts sit above it.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.R
import com.wellalix.app.data.model.ClipItemDto

/** خلية في شبكة الكليبات: الصورة المصغرة وإحصاءات يوتيوب الاختيارية والعنوان واسم القناة */
@Composable
fun LazyGridItemScope.ClipGridItem(
    items: List<ClipItemDto>,
    index: Int,
    shortsLayout: Boolean,
    onOpen: (ClipItemDto) -> Unit,
    showYtStats: Boolean,
) {
        // The index must be a valid position in items, or the lookup throws before anything is
        // drawn.
        val clip = items[index]
        val shape = RoundedCornerShape(if (shortsLayout) 18.dp else 16.dp)
        // The clip is applied before the background and border, so both follow the rounded shape.
        // The click covers the whole card and passes the same clip to onOpen.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (shortsLayout) 420.dp else 220.dp)
                .clip(shape)
                .background(Color(0xFF17212B).copy(alpha = 0.72f))
                .border(1.dp, Color.White.copy(alpha = 0.10f), shape)
                .clickable { onOpen(clip) },
            contentAlignment = Alignment.TopStart,
        ) {
            val imgUrl =
                if (showYtStats) absYtThumb(clip)
                else clip.thumbUrl
            // A blank URL skips image loading. In that case, only TikTok clips (matched
            // case-insensitively) get a centered brand icon, and other services show just the card
            // background.
            if (imgUrl.isNotBlank()) {
                // Crop fills the card and trims any overflow, so tall Shorts thumbnails and wide
                // ones both cover it.
                AsyncImage(
                    model = imgUrl,
                    contentDescription = clip.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (clip.service.equals("tiktok", true)) {
                // أيقونة تيك توك عند غياب الصورة المصغرة
                Icon(
                    painterResource(R.drawable.ic_brand_tiktok),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(48.dp),
                    tint = Color.Unspecified,
                )
            }
            // The gradient is drawn after the image, so it darkens the lower part and keeps the
            // white text below readable.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)),
                        ),
                    ),
            )
            if (showYtStats) {
                // Counts are listed as views, likes, then comments, and any null count is left
                // out. For example, views and comments with no likes give two parts joined by " ·
                // ".
                val stats = buildList {
                    clip.viewCount?.let { add("▶ " + formatYtStat(it)) }
                    clip.likeCount?.let { add("♥ " + formatYtStat(it)) }
                    clip.commentCount?.let { add("💬 " + formatYtStat(it)) }
                }
                // When all three counts are null, no stats text is drawn at all.
                if (stats.isNotEmpty()) {
                    // The 52dp bottom padding lifts this line above the title column, which is
                    // anchored to the same bottom-start corner.
                    Text(
                        stats.joinToString(" · "),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 10.dp, end = 10.dp, bottom = 52.dp),
                    )
                }
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title is capped at two lines and the channel at one, so the column stays
                // short enough to sit under the stats line.
                Text(
                    clip.title,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    clip.channelTitle,
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
