/*
 * Renders a single cell of the films grid: a 2:3 poster card with overlays, then the title and a
 * short meta line. The whole column is clickable, and the click goes to FilmSelectAction together
 * with the shared detail, loading and season states. The favourite star is read from storage while
 * composing, so it reflects the last recomposition.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.ui.stars.qchatStar
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list and the shared states once, so the grid can call invoke for each index without
 * passing them again.
 */
internal class EntertainmentFilmsGridItem(
    private val items: List<FilmUi>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val detailState: MutableState<FilmUi?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val seasonSelState: MutableState<Int>,
    private val base: String
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must be within items' bounds, or this throws.
        val d = items[index]
        // A plain read, not observed state: a later toggle shows up only when this item
        // recomposes.
        val fav = context.isFilmFav(d.id)
        Column(
            modifier = Modifier.clickable(onClick = FilmSelectAction(d, scope, detailState, detailLoadingState, seasonSelState, base)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Ratio is width over height, so a 120dp wide cell gets a 180dp tall poster. Clip
            // comes before background and border so both follow the 16dp rounded corners.
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(0.6666667f).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant).border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // With a blank poster no image is requested, and the surfaceVariant background
                // shows through.
                if (d.poster.isNotBlank()) {
                    AsyncImage(
                        model = filmImageRequest(context, d.poster),
                        contentDescription = d.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // Faint white at the top, clear in the middle and dark at the bottom, to keep
                // overlays and edges readable over any poster.
                val brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.1f),
                        Color.Transparent,
                        Color(0xFF040A12).copy(alpha = 0.55f)
                    )
                )
                // Drawn after the image so the gradient lies over it. The rating and star come
                // later and sit above both.
                Box(modifier = Modifier.fillMaxSize().background(brush))
                // Modifier order matters: the first 8dp padding is outside the yellow pill, and
                // the 7dp by 3dp padding is inside it around the text.
                if (d.rating.isNotBlank()) {
                    Text(
                        text = d.rating,
                        modifier = Modifier.padding(8.dp).align(Alignment.TopStart).clip(RoundedCornerShape(8.dp)).background(Color(0xFFFBBF24)).padding(7.dp, 3.dp),
                        color = Color(0xFF0B1220),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // A drawn star marks favourites. Non-favourites get nothing, with no empty icon
                // placeholder.
                if (fav) {
                    Icon(
                        imageVector = qchatStar,
                        contentDescription = null,
                        modifier = Modifier.padding(8.dp).align(Alignment.TopEnd).size(18.dp),
                        tint = Color(0xFFFBBF24)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Capped at two lines with an ellipsis, so long titles don't push the meta line out of
            // shape.
            Text(
                text = d.title,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // Null or blank parts are dropped before joining. Year "2020" with genre "Drama" gives
            // "2020 · Drama", and a blank year gives "Drama".
            // Year and first genre, skipping blank parts
            val types = listOf(d.year, d.genres.firstOrNull())
                .filter { !it.isNullOrBlank() }
                .joinToString(" · ")
            // Empty only when both year and first genre are missing, and then no blank meta line
            // is added.
            if (types.isNotBlank()) {
                Text(
                    text = types,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
