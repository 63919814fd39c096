/*
 * Draws the control bar above the YouTube clip feed as a stateless composable: every chip, toggle
 * and field takes its look from ClipsUiState and reports taps only through callbacks, so nothing
 * changes on screen until the caller updates that state. The value of state.ytMode decides which
 * sections appear. Popular, short and live get region and category pickers, and the search-like
 * modes get a query row. Search and playlist add sort and length chips, history gets a clear link,
 * and popular gets a continue-watching strip. The tables at the top supply chip ids, icons and
 * accents, and absYtThumb turns a clip's thumbnail fields into an address the image loader can
 * fetch.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.api.BackendUrl
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore

/**
 * Shared accent for region, search and focus highlights; FilterChip also takes it as its default
 * accent when no other colour is passed.
 */
private val YtRed = Color(0xFFFF0000)

/**
 * Mode chips in display order. Each id is handed to onMode and compared with state.ytMode, so an
 * id here must match the literal mode strings checked further down, such as popular, short, live,
 * search and history.
 */
private val YtModes = listOf(
    YtModeChip("popular", "", Icons.Filled.LocalFireDepartment, Color(0xFFFF2D55)),
    YtModeChip("short", "Shorts", Icons.Filled.Smartphone, Color(0xFFFF375F)),
    YtModeChip("live", "Live", Icons.Filled.Videocam, Color(0xFFFF3B30)),
    YtModeChip("following", "", Icons.Filled.People, Color(0xFF2AABEE)),
    YtModeChip("search", "", Icons.Filled.Search, Color(0xFF64D2FF)),
    YtModeChip("history", "", Icons.Filled.AccessTime, Color(0xFFFF9F0A)),
    YtModeChip("likes", "", Icons.Filled.Star, Color(0xFFFFD60A)),
)

/**
 * Category chips for the popular mode. Each id is sent to onCategory and matched against
 * state.ytCategoryId by plain string equality, so ids must stay unique or two chips would light up
 * together. Fifteen entries lay out as seven full rows of two plus one row holding a single chip.
 */
private val YtCategories = listOf(
    YtCatChip("", "", Icons.Filled.Apps, Color(0xFF2AABEE)),
    YtCatChip("10", "", Icons.Filled.MusicNote, Color(0xFFFF2D55)),
    YtCatChip("20", "", Icons.Filled.SportsEsports, Color(0xFFAF52DE)),
    YtCatChip("24", "", Icons.Filled.Movie, Color(0xFFFF9F0A)),
    YtCatChip("23", "", Icons.Filled.EmojiEmotions, Color(0xFFFFD60A)),
    YtCatChip("17", "", Icons.Filled.SportsSoccer, Color(0xFF30D158)),
    YtCatChip("25", "", Icons.Filled.Newspaper, Color(0xFF64D2FF)),
    YtCatChip("22", "Люди и блоги", Icons.Filled.People, Color(0xFFFF375F)),
    YtCatChip("1", "Фильмы и анимация", Icons.Filled.TheaterComedy, Color(0xFFBF5AF2)),
    YtCatChip("28", "Наука и техника", Icons.Filled.Science, Color(0xFF5AC8FA)),
    YtCatChip("27", "", Icons.Filled.MenuBook, Color(0xFFAC8E68)),
    YtCatChip("26", "Хобби и стиль", Icons.Filled.Star, Color(0xFFFF9F0A)),
    YtCatChip("2", "", Icons.Filled.DirectionsCar, Color(0xFFFF453A)),
    YtCatChip("15", "", Icons.Filled.Pets, Color(0xFF32ADE6)),
    YtCatChip("19", "", Icons.Filled.Flight, Color(0xFF66D4CF)),
)

/**
 * Region entries shaped as code to (flag to name). The code is what onRegion receives and what
 * state.ytRegion is compared with; the flag is drawn before the code and the name is pushed to the
 * right of each grid cell. The first entry doubles as the fallback when no code matches.
 */
private val YtRegions = listOf(
    "" to ("" to ""),
    "" to ("" to ""),
    "" to ("" to ""),
    "" to ("" to ""),
)

/**
 * Draws a rounded 30dp icon tile used by the mode and category chips. When active, the fill blends
 * white into the accent and the icon turns white; when inactive, the fill stays dim and the icon
 * is tinted with the accent instead, so the accent shows in both states. The icon has no content
 * description, leaving the text beside it to name the chip.
 */
@Composable
private fun GlassIconBadge(icon: ImageVector, accent: Color, active: Boolean, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    val bg = if (active) {
        Brush.linearGradient(listOf(Color.White.copy(alpha = 0.28f), accent.copy(alpha = 0.55f)))
    } else {
        Brush.linearGradient(
            listOf(Color.White.copy(alpha = 0.14f), Color(0xFF0E1621).copy(alpha = 0.55f)),
        )
    }
    Box(
        modifier.size(30.dp).clip(shape).background(bg).border(
            1.dp,
            Color.White.copy(alpha = if (active) 0.28f else 0.14f),
            shape,
        ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            null,
            Modifier.size(16.dp),
            tint = if (active) Color.White else accent,
        )
    }
}

/**
 * Draws a small text-only pill used for the search sort and duration choices. Background, border
 * and text colour all switch on active, and the caller decides what active means by comparing ids
 * with state; the whole padded pill is the tap target.
 */
@Composable
private fun FilterChip(
    label: String,
    active: Boolean,
    accent: Color = YtRed,
    onClick: () -> Unit,
) {
    // A 999dp radius is far more than half of any chip height here, so the corners merge into a
    // full pill whatever the text length.
    val shape = RoundedCornerShape(999.dp)
    Text(
        label,
        modifier = Modifier
            .clip(shape)
            .background(
                if (active) accent.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f),
            )
            .border(
                1.dp,
                if (active) accent.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.14f),
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Lays out the bar top to bottom: mode chips, an optional channel heading, region and category
 * pickers, the query row with its filters, the history link, the continue-watching strip and a
 * closing caption. Apart from scroll positions it keeps no state of its own; open/closed flags,
 * the selected region, the category, the query and the filters all come from state and return
 * through the matching callbacks.
 */
@Composable
fun YoutubeHubBar(
    state: com.wellalix.app.ui.clips.ClipsUiState,
    continueWatching: List<ClipItemDto>,
    onMode: (String) -> Unit,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onToggleRegion: () -> Unit,
    onToggleCats: () -> Unit,
    onRegion: (String) -> Unit,
    onCategory: (String) -> Unit,
    onSearchOrder: (String) -> Unit,
    onSearchDuration: (String) -> Unit,
    onClearHistory: () -> Unit,
    onContinue: (ClipItemDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition and used only by the continue-watching strip to look up saved
    // playback progress for each clip.
    val context = LocalContext.current
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Scrolls sideways because seven labelled chips may be wider than the screen; the scroll
        // position is remembered per composition.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Playlist results count as part of search, so the search chip stays highlighted in
            // either mode; every other chip lights only on an exact id match.
            YtModes.forEach { m ->
                val selected =
                    state.ytMode == m.id || (m.id == "search" && state.ytMode in setOf("search", "playlist"))
                val bg = if (selected) {
                    Brush.linearGradient(
                        listOf(m.color.copy(alpha = 0.55f), m.color.copy(alpha = 0.22f)),
                    )
                } else {
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = 0.10f), Color(0xFF17212B).copy(alpha = 0.72f)),
                    )
                }
                // Tapping only reports the chip id; the highlight moves once the caller changes
                // state.ytMode.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(bg)
                        .border(
                            1.dp,
                            if (selected) m.color.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.14f),
                            RoundedCornerShape(18.dp),
                        )
                        .clickable { onMode(m.id) }
                        .padding(start = 7.dp, top = 7.dp, end = 12.dp, bottom = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassIconBadge(m.icon, m.color, selected)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        m.label,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Channel mode has no chip of its own, so this heading is the only place the current
        // channel is named, and it stays hidden while the title is blank.
        if (state.ytMode == "channel" && state.ytChannelTitle.isNotBlank()) {
            Text(
                "Канал · ${state.ytChannelTitle}",
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
            )
        }

        // Region and category controls exist only for the feed-style modes; search, playlist,
        // following, history, likes and channel skip this whole block.
        if (state.ytMode in setOf("popular", "short", "live")) {
            // Falls back to the first region when state.ytRegion matches no entry, so the toggle
            // always has a flag and code to draw.
            val flag =
                YtRegions.firstOrNull { it.first == state.ytRegion } ?: YtRegions.first()
            // An unknown category id yields an empty label instead of failing, and the button text
            // then ends right after the separator.
            val catLabel =
                YtCategories.firstOrNull { it.id == state.ytCategoryId }?.label ?: ""
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Region toggle showing the current flag and code. Tapping calls onToggleRegion;
                // the grid below opens or closes only when the caller flips state.ytRegionOpen.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(YtRed.copy(alpha = 0.28f), Color(0xFF8B0000).copy(alpha = 0.18f)),
                            ),
                        )
                        .border(1.dp, YtRed.copy(alpha = 0.45f), RoundedCornerShape(16.dp))
                        .clickable(onClick = onToggleRegion)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(flag.second.first, fontSize = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        flag.first,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (state.ytRegionOpen) "" else "",
                        fontSize = 11.sp,
                        color = Color.White.copy(alpha = 0.75f),
                    )
                }
                // Only popular offers a category filter; short and live fill the remaining width
                // with a caption instead.
                if (state.ytMode == "popular") {
                    // weight(1f) lets the category button take whatever width the region toggle
                    // leaves on the row.
                    Row(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .border(
                                1.dp,
                                if (state.ytCatsOpen) YtRed.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.14f),
                                RoundedCornerShape(16.dp),
                            )
                            .clickable(onClick = onToggleCats)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GlassIconBadge(
                            Icons.Filled.GridView,
                            Color(0xFFFF6B6B),
                            state.ytCatsOpen,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The weight and the single-line ellipsis keep a long category label from
                        // pushing the trailing indicator off the row.
                        Text(
                            "Категории · $catLabel",
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (state.ytCatsOpen) Color.White else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            if (state.ytCatsOpen) "" else "",
                            fontSize = 11.sp,
                        )
                    }
                } else {
                    // Caption picked by mode: live gets its own text, and short is the only other
                    // mode that reaches this branch.
                    Text(
                        if (state.ytMode == "live") "Live по стране" else "Shorts по стране",
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Region grid. chunked(2) splits the list into pairs and each pair becomes a column,
            // so entries fill top to bottom, then left to right; four regions give two columns of
            // two.
            if (state.ytRegionOpen) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    YtRegions.chunked(2).forEach { col ->
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Destructures each entry into its code and the flag-and-name pair
                            // used by the cell.
                            col.forEach { (code, flagName) ->
                                val active = state.ytRegion == code
                                // Tapping a cell reports only the code; closing the grid
                                // afterwards is left to the caller.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(
                                            if (active) YtRed.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f),
                                        )
                                        .border(
                                            1.dp,
                                            if (active) YtRed.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.14f),
                                            RoundedCornerShape(14.dp),
                                        )
                                        .clickable { onRegion(code) }
                                        .padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(flagName.first)
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        code,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
                                    )
                                    // Pushes the region name to the right edge of the cell,
                                    // whatever the code's width.
                                    Spacer(Modifier.weight(1f))
                                    Text(
                                        flagName.second,
                                        fontSize = 11.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Shows only while popular is the mode and the caller has marked the grid open;
            // switching to short or live hides it even if ytCatsOpen is still true.
            if (state.ytMode == "popular" && state.ytCatsOpen) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Here the chunked(2) pairs become rows, the opposite of the region grid, so
                    // categories read left to right in table order.
                    YtCategories.chunked(2).forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            row.forEach { c ->
                                val active = state.ytCategoryId == c.id
                                // weight(1f) gives each chip half of the row, so both chips in a
                                // pair share the width equally.
                                Row(
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(
                                            if (active) {
                                                Brush.linearGradient(
                                                    listOf(c.color.copy(alpha = 0.5f), c.color.copy(alpha = 0.22f)),
                                                )
                                            } else {
                                                Brush.linearGradient(
                                                    listOf(Color.White.copy(alpha = 0.10f), Color(0xFF17212B).copy(alpha = 0.72f)),
                                                )
                                            },
                                        )
                                        .border(
                                            1.dp,
                                            if (active) c.color.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.14f),
                                            RoundedCornerShape(16.dp),
                                        )
                                        .clickable { onCategory(c.id) }
                                        .padding(start = 8.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    GlassIconBadge(c.icon, c.color, active)
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        c.label,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
                                        maxLines = 2,
                                    )
                                }
                            }
                            // The last chunk of fifteen categories holds a single item; this
                            // spacer fills the empty half so that chip keeps the same width as the
                            // others instead of stretching across the row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }

        // Query row for the search-like modes. Short and live share the same state.ytQuery as
        // search and playlist, and only the placeholder changes.
        if (state.ytMode in setOf("search", "short", "live", "playlist")) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is controlled: it shows state.ytQuery and forwards every edit through
                // onQueryChange, so text only changes if the caller stores it. The keyboard's
                // search action calls onSearch just as the button does, so either path submits the
                // same query.
                OutlinedTextField(
                    value = state.ytQuery,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text(
                            when (state.ytMode) {
                                "short" -> "Поиск Shorts…"
                                "live" -> "Фильтр Live…"
                                else -> "Поиск или ссылка на плейлист…"
                            },
                            fontSize = 13.sp,
                        )
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = YtRed,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                    ),
                )
                // Explicit submit for users who do not use the keyboard action; it calls the same
                // onSearch callback.
                Button(
                    onClick = onSearch,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = YtRed),
                ) {
                    Text("Найти", fontWeight = FontWeight.Bold)
                }
            }
            // Sort and length filters apply only to search and playlist, not to short or live,
            // even though those modes share the query field.
            if (state.ytMode in setOf("search", "playlist")) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Sort options. The first value of each pair is the id sent to onSearchOrder
                    // and compared with state.ytSearchOrder; a stored order matching none of them
                    // leaves every chip inactive.
                    listOf("date" to "", "relevance" to "", "viewCount" to "")
                        .forEach { (id, label) ->
                            FilterChip(
                                label,
                                active = state.ytSearchOrder == id,
                                onClick = { onSearchOrder(id) },
                            )
                        }
                    // Duration options use a separate accent so they read as a second group in the
                    // same scrolling row; ids go to onSearchDuration and are matched against
                    // state.ytSearchDuration.
                    listOf("any" to "", "short" to "", "medium" to "", "long" to "")
                        .forEach { (id, label) ->
                            FilterChip(
                                label,
                                active = state.ytSearchDuration == id,
                                accent = Color(0xFFFF9F0A),
                                onClick = { onSearchDuration(id) },
                            )
                        }
                }
            }
        }

        // Only a text link. Any confirmation or refreshing of the list is left to onClearHistory.
        if (state.ytMode == "history") {
            Text(
                "Очистить историю",
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onClearHistory)
                    .padding(vertical = 6.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = YtRed,
            )
        }

        // The strip appears only in popular and only when the caller passes at least one clip, so
        // an empty list hides the heading too.
        if (state.ytMode == "popular" && continueWatching.isNotEmpty()) {
            Text(
                "Продолжить просмотр",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Progress is read from local storage for every clip on each recomposition of this
                // block.
                continueWatching.forEach { c ->
                    val lastSec = YoutubeLocalStore.historyProgress(context, c.videoId)
                    // A missing duration counts as zero, which forces the percentage to zero
                    // below.
                    val total = c.durationSec ?: 0
                    // Example: 90 watched seconds of a 600 second clip gives 90 × 100 / 600 = 15%.
                    // Progress past the end, say 700 of 600, would give 116 and is capped to 100;
                    // a zero total skips the division entirely.
                    val pct = if (total > 0) (lastSec * 100f / total).toInt().coerceIn(0, 100) else 0
                    Column(
                        Modifier
                            .width(148.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .clickable { onContinue(c) },
                    ) {
                        // absYtThumb resolves relative paths and bare video ids so the thumbnail
                        // still loads; the image is cropped to fill the 84dp banner.
                        AsyncImage(
                            model = absYtThumb(c),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(84.dp),
                            contentScale = ContentScale.Crop,
                        )
                        Text(
                            c.title,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "$pct%",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        Text(
            "",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Relative thumbnail paths and bare video ids are resolved against the API host.
fun absYtThumb(clip: ClipItemDto): String {
    // Checks run in order, so an absolute address wins over a rooted path, and both win over
    // building a URL from the video id.
    val t = clip.thumbUrl
    return when {
        // The prefix test matches both http and https addresses, which are used unchanged.
        t.startsWith("http") -> t
        // A rooted path is appended to the backend base; for example, /img/a.jpg becomes the base
        // followed by /img/a.jpg.
        t.startsWith("/") -> BackendUrl.base + t
        // Reached only when the thumbnail is neither absolute nor rooted, so a blank thumbnail or
        // a path without a leading slash is replaced by the backend thumbnail endpoint for the
        // video id. The thumbnail is returned as given only when the video id is blank as well.
        clip.videoId.isNotBlank() ->
            BackendUrl.base + "/api/clips/yt/thumb/${clip.videoId}"
        else -> t
    }
}

/**
 * Thin wrapper that lets UI code format a nullable count through YoutubeLocalStore.formatCount.
 */
fun formatYtStat(n: Long?): String = com.wellalix.app.entertainment.YoutubeLocalStore.formatCount(n)
