/*
 * Fetches a catalog of Playgama mini-games from the backend, lets the user filter it by text and
 * genre, and plays a chosen game full screen in a WebView inside a dialog. loadPlaygamaCatalog
 * turns the backend JSON into a deduplicated, capped list of PlaygamaGame. PlaygamaGamesDialog
 * loads that list once on the IO dispatcher and derives genre tabs and a filtered grid of
 * PlaygamaGameCard items from it. The dialog switches between list and game through one state
 * value, playingUrl: blank shows the catalog and non-blank shows the WebView. Shared game results
 * in chat are parsed by parsePlaygamaShare and drawn by PlaygamaShareBubble, whose PlaygamaLaunch
 * can be passed as the dialog's launch to open that game directly, skipping the catalog.
 */
package com.wellalix.app.ui.games

import com.wellalix.app.data.api.BackendUrl
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Size
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Declared with a getter, so the catalog address is rebuilt from BackendUrl.base on every read
 * rather than fixed once when the file is loaded.
 */
private val CATALOG_URL get() = "${BackendUrl.base}/app/data/playgama-catalog.json"
/**
 * Client id appended by playgamaGameUrl to every export link it builds from a slug.
 */
private const val PLAYGAMA_CLID = "YOUR_PLAYGAMA_CLID"

/** Адрес уменьшенной webp-обложки через прокси обложек. */
internal fun playgamaCoverPreferWebp(raw: String): String {
    // Input is trimmed first; an empty or all-blank address comes back as an empty string, with no
    // proxy wrapping.
    val u = raw.trim()
    if (u.isEmpty()) return u
    val small = try {
        Uri.parse(u).buildUpon()
            .clearQuery()
            .appendQueryParameter("width", "256")
            .appendQueryParameter("format", "webp")
            .build().toString()
    } catch (_: Throwable) {
        // Fallback if URI building throws: the two parameters are appended as text and any
        // existing query is kept, joined with & when a ? is already present.
        if (u.contains("?")) "$u&width=256&format=webp" else "$u?width=256&format=webp"
    }
    // The resized address is URL-encoded into the single u parameter of the backend cover proxy,
    // so its own ? and & become %3F and %26 and do not split the proxy's query.
    return "${BackendUrl.base}/api/games/playgama/cover?u=${
        URLEncoder.encode(small, Charsets.UTF_8.name())
    }"
}

/**
 * Russian display labels for known genre ids; "all" is the pseudo-genre the dialog uses to mean no
 * genre filter.
 */
private val GenreLabels: Map<String, String> = mapOf(
    "all" to "Все",
    "puzzle" to "Пазлы",
    "action" to "Экшен",
    "arcade" to "Аркада",
    "casual" to "Казуал",
    "racing" to "Гонки",
    "sports" to "Спорт",
    "strategy" to "Стратегия",
    "adventure" to "Приключ.",
    "merge" to "Мердж",
    "cozy" to "Уют",
    "cooking" to "Кулинария",
    "card" to "Карты",
    "shooter" to "Шутер",
)

/**
 * Unknown ids fall back to the id itself with its first character upper-cased, so "idle" is shown
 * as "Idle".
 */
private fun genreLabel(id: String): String =
    GenreLabels[id] ?: id.replaceFirstChar { it.uppercase() }

/**
 * Reads the "game" field of a message body; returns null when the body is not a JSON object, or
 * when the field is missing or blank.
 */
fun parseGameKind(body: String): String? = runCatching {
    val root = JSONObject(body)
    root.optString("game").takeIf { it.isNotBlank() }
}.getOrNull()

/**
 * Builds a PlaygamaLaunch only when "game" equals "playgama"; any other kind, or a body that fails
 * to parse, yields null. Missing fields become empty strings, score defaults to 0 and a blank
 * title falls back to a generic label.
 */
fun parsePlaygamaShare(body: String): PlaygamaLaunch? = runCatching {
    val root = JSONObject(body)
    // Because runCatching is inline, this return exits parsePlaygamaShare itself with null.
    if (root.optString("game") != "playgama") return null
    PlaygamaLaunch(
        slug = root.optString("slug"),
        title = root.optString("title").ifBlank { "Мини-игра" },
        icon = root.optString("icon"),
        url = root.optString("url"),
        score = root.optInt("score", 0),
        playerName = root.optString("playerName"),
    )
}.getOrNull()

/** Ссылка на игру: готовый http-адрес из каталога или ссылка экспорта Playgama по slug. */
private fun playgamaGameUrl(slug: String, url: String = ""): String {
    // A catalog url beginning with "http" (which also covers https) is used untouched; only
    // otherwise is the slug consulted.
    if (url.startsWith("http")) return url
    val s = slug.trim()
    // A blank slug with no usable url yields an empty string, which the dialog treats as no game
    // to play.
    if (s.isBlank()) return ""
    return "https://playgama.com/export/game/$s?clid=$PLAYGAMA_CLID"
}

/** Ссылка из сообщения открывается, только если ведёт на https-адрес Playgama. */
private fun isPlaygamaLink(url: String): Boolean {
    // A string that cannot be parsed as a URI is rejected rather than thrown, since runCatching
    // absorbs the parse exception.
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
    if (!"https".equals(uri.scheme, ignoreCase = true)) return false
    val host = uri.host?.lowercase() ?: return false
    // Accepts the exact host or a subdomain: cdn.playgama.com passes, but a host that merely ends
    // in the same letters without the dot, such as xplaygama.com, does not. A URI with no host is
    // rejected above.
    return host == "playgama.com" || host.endsWith(".playgama.com")
}

/**
 * Blocking network call that must run off the main thread, as the dialog does on Dispatchers.IO.
 * Failures propagate as IOException (connect, read, or an HTTP error status surfacing from
 * inputStream) or JSONException (root is not an object).
 */
@Throws(IOException::class, JSONException::class)
internal fun loadPlaygamaCatalog(): List<PlaygamaGame> {
    val conn = (URL(CATALOG_URL).openConnection() as HttpURLConnection).apply {
        // Timeouts are given in milliseconds: 12 s to connect and 20 s per read.
        connectTimeout = 12_000
        readTimeout = 20_000
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
    }
    try {
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        // A body without a "games" array gives an empty list rather than an error.
        val arr = root.optJSONArray("games") ?: return emptyList()
        // Initial capacity is capped at 400 so a huge array does not preallocate; the list itself
        // stops growing at 300 below.
        val list = ArrayList<PlaygamaGame>(minOf(arr.length(), 400))
        val seenSlugs = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries flagged mobile=false are skipped; a missing flag counts as mobile.
            if (!o.optBoolean("mobile", true)) continue
            val slug = o.optString("slug").trim()
            // Blank slugs are dropped, and a false result from HashSet.add drops later copies of a
            // slug already seen, keeping the first; the grid uses slugs as item keys, so they must
            // be unique.
            if (slug.isBlank() || !seenSlugs.add(slug)) continue
            // Non-string or blank genre entries are ignored, and a missing genres array gives an
            // empty list.
            val genres = buildList {
                o.optJSONArray("genres")?.let { ga ->
                    for (j in 0 until ga.length()) {
                        val g = ga.optString(j)
                        if (g.isNotBlank()) add(g)
                    }
                }
            }
            val icon = o.optString("icon").trim()
            val banner = o.optString("banner").trim()
            // The cover prefers the icon and the thumbnail prefers the banner, each falling back
            // to the other; a blank title falls back to the slug.
            list.add(
                PlaygamaGame(
                    slug = slug,
                    title = o.optString("title").ifBlank { slug },
                    coverUrl = icon.ifBlank { banner },
                    thumbnailUrl = banner.ifBlank { icon },
                    gameUrl = playgamaGameUrl(slug, o.optString("url")),
                    genres = genres,
                ),
            )
            // Stops after 300 accepted games; skipped entries do not count toward the limit.
            if (list.size >= 300) break
        }
        return list
    } finally {
        // Runs whether parsing succeeds or throws, so the connection is released in both cases.
        conn.disconnect()
    }
}

/**
 * Full-screen dialog that shows either the catalog grid or a running game. When
 * launch.openSpecific is set and yields an address, it starts straight in the game and never loads
 * the catalog; otherwise it loads the catalog once and the user picks a game from the grid.
 */
@Composable
fun PlaygamaGamesDialog(
    onDismiss: () -> Unit,
    launch: PlaygamaLaunch = PlaygamaLaunch(),
) {
    var games by remember { mutableStateOf<List<PlaygamaGame>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    var genre by remember { mutableStateOf("all") }
    // Initial address for a direct launch: launch.url is used only if isPlaygamaLink accepts it,
    // otherwise the export link is built from launch.slug. If both are unusable this stays blank
    // and the catalog is loaded instead.
    var playingUrl by remember {
        mutableStateOf(
            if (launch.openSpecific) {
                playgamaGameUrl(launch.slug, launch.url.takeIf { isPlaygamaLink(it) }.orEmpty())
            } else {
                ""
            },
        )
    }
    var playingTitle by remember {
        mutableStateOf(
            if (launch.openSpecific) launch.title.ifBlank { "Игра" } else "",
        )
    }
    var error by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once while the dialog stays in composition.
    LaunchedEffect(Unit) {
        // A direct launch with a usable address skips the fetch entirely; the list is therefore
        // empty in that mode, which is why back from such a game closes the dialog.
        if (launch.openSpecific && playingUrl.isNotBlank()) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        error = ""
        // The fetch runs on the IO dispatcher and the result is applied back on the composition's
        // dispatcher; runCatching turns a thrown exception into a failure, so a failed fetch still
        // clears the spinner.
        withContext(Dispatchers.IO) {
            runCatching { loadPlaygamaCatalog() }
        }.onSuccess {
            games = it
            // A successful but empty catalog also sets an error text, so the empty state shows a
            // message instead of a blank grid.
            if (it.isEmpty()) error = "Каталог пуст"
        }.onFailure {
            error = "Не удалось загрузить каталог"
        }
        loading = false
    }

    // Builds up to 14 genre tabs with counts, "all" included. "all" is inserted first with the
    // total and stays first; the rest sort by count descending, and ties keep first-seen order
    // because the sort is stable over a LinkedHashMap. For example, 10 games with 6 puzzle and 3
    // racing give all 10, puzzle 6, racing 3. A game with several genres is counted in each.
    val genreTabs = remember(games) {
        val counts = linkedMapOf("all" to games.size)
        games.forEach { g ->
            g.genres.forEach { gid ->
                counts[gid] = (counts[gid] ?: 0) + 1
            }
        }
        counts.entries
            .sortedWith(compareBy<Map.Entry<String, Int>>({ it.key != "all" }, { -it.value }))
            .take(14)
            .map { it.key to it.value }
    }

    // Recomputed only when games, query or genre changes. Unless it is "all", the genre must match
    // an id exactly, while the trimmed, lower-cased query may appear anywhere in the title, the
    // slug or any genre id.
    val filtered = remember(games, query, genre) {
        val q = query.trim().lowercase()
        games.filter { g ->
            (genre == "all" || g.genres.contains(genre)) &&
                (q.isBlank() ||
                    g.title.lowercase().contains(q) ||
                    g.slug.lowercase().contains(q) ||
                    g.genres.any { it.lowercase().contains(q) })
        }
    }

    val inGame = playingUrl.isNotBlank()
    // The in-dialog back arrow exists only for games opened from the catalog; a direct launch has
    // no list to return to.
    val showBackToList = inGame && !launch.openSpecific

    // dismissOnBackPress = false hands the back key to the BackHandler below, and
    // usePlatformDefaultWidth = false lets the content fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Back from a catalog game clears playingUrl and playingTitle, which swaps the WebView for
        // the list; in every other case it closes the dialog.
        BackHandler(enabled = true) {
            when {
                showBackToList -> {
                    playingUrl = ""
                    playingTitle = ""
                }
                else -> onDismiss()
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF0B1220))
                .statusBarsPadding(),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
            ) {
                if (showBackToList) {
                    IconButton(onClick = {
                        playingUrl = ""
                        playingTitle = ""
                    }, modifier = Modifier.align(Alignment.CenterStart)) {
                        Text("←")
                    }
                }
                // Shows the game's name while playing, with a generic fallback, and the catalog
                // heading otherwise; the 48 dp horizontal padding keeps it clear of the side
                // buttons.
                Text(
                    when {
                        playingUrl.isNotBlank() ->
                            playingTitle.ifBlank { "Игра" }
                        else -> "Мини-игры"
                    },
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 48.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd)) {
                    Text("✕")
                }
            }

            if (playingUrl.isNotBlank()) {
                // The WebView is created once, with JavaScript on; onRelease destroys it when it
                // leaves composition, for example on returning to the list.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            // The tag records the address that was loaded, for the comparison in
                            // update.
                            tag = playingUrl
                            loadUrl(playingUrl)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    onRelease = { view -> view.destroy() },
                    update = { view ->
                        // Перезагружаем только при смене адреса игры.
                        if (view.tag != playingUrl) {
                            view.tag = playingUrl
                            view.loadUrl(playingUrl)
                        }
                    },
                )
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFF1B3A5F), Color(0xFF152033)),
                                ),
                            )
                            .border(1.dp, brandAccent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(brandAccent.copy(alpha = 0.28f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.SportsEsports,
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                                tint = Color.White,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Playgama",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            // Shows the catalog size; filtered is a subset of games, so the larger
                            // of the two is games.size.
                            Text(
                                "Каталог мини-игр · ${games.size.coerceAtLeast(filtered.size)}",
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 12.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Each keystroke updates query, which re-runs the filter above.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Playgama") },
                        singleLine = true,
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = brandAccent,
                            unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                            cursorColor = brandAccent,
                            focusedPlaceholderColor = Color.White.copy(alpha = 0.4f),
                            unfocusedPlaceholderColor = Color.White.copy(alpha = 0.4f),
                        ),
                    )
                    // The tab row is hidden when only "all" exists, that is when no game has a
                    // genre or the catalog is empty.
                    if (genreTabs.size > 1) {
                        Spacer(Modifier.height(10.dp))
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A tab tap only sets genre, which re-keys the filter; the chosen
                            // genre is kept while the query changes.
                            genreTabs.forEach { (gid, count) ->
                                val sel = genre == gid
                                Text(
                                    "${genreLabel(gid)} · $count",
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(
                                            if (sel) brandAccent.copy(alpha = 0.35f)
                                            else Color.White.copy(alpha = 0.08f),
                                        )
                                        .border(
                                            1.dp,
                                            if (sel) brandAccent.copy(alpha = 0.7f)
                                            else Color.White.copy(alpha = 0.12f),
                                            RoundedCornerShape(999.dp),
                                        )
                                        .clickable { genre = gid }
                                        .padding(horizontal = 12.dp, vertical = 7.dp),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))

                    // The spinner takes priority; the error text shows only when no games are
                    // loaded, so a loaded catalog always draws the grid, even when the filter
                    // leaves it empty.
                    if (loading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = brandAccent)
                        }
                    } else if (error.isNotBlank() && games.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(error, color = Color(0xFFFF8A80))
                        }
                    } else {
                        // Adaptive columns fit as many cells of at least 152 dp as the width
                        // allows; the bottom padding keeps the last row off the screen edge.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(152.dp),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Slugs serve as stable item keys, and the lazy grid rejects duplicate
                            // keys, which the loader's deduplication prevents. Tapping a card sets
                            // playingUrl and playingTitle, switching the dialog to the WebView.
                            items(filtered, key = { it.slug }) { game ->
                                PlaygamaGameCard(
                                    game = game,
                                    onClick = {
                                        playingUrl = game.gameUrl
                                        playingTitle = game.title
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Square cover card for one catalog entry; the whole card is the click target.
 */
@Composable
internal fun PlaygamaGameCard(game: PlaygamaGame, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        Modifier
            .clip(shape)
            .background(Color(0xFF152033))
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
    ) {
        val ctx = LocalContext.current
        val cardCover = game.coverUrl
        // Запрос пересоздаётся только при смене адреса обложки.
        val request = remember(cardCover) {
            // Decoding at 448×448 bounds the bitmap size, allowHardware(false) makes Coil produce
            // software bitmaps, and the Accept header lists webp first.
            ImageRequest.Builder(ctx)
                .data(cardCover)
                .size(Size(448, 448))
                .crossfade(true)
                .allowHardware(false)
                .addHeader("Accept", "image/webp,image/png,image/jpeg,image/*;q=0.1")
                .addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36",
                )
                .build()
        }
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    Brush.linearGradient(listOf(Color(0xFF243B5C), Color(0xFF152033))),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The loading slot is an empty box so the gradient background shows through; on
            // failure the slot shows a game icon over the first letter of the title, which is
            // empty for a blank title.
            SubcomposeAsyncImage(
                model = request,
                contentDescription = game.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {}
                },
                error = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.SportsEsports,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = Color.White.copy(alpha = 0.55f),
                        )
                        Text(
                            game.title.take(1).uppercase(),
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            game.title,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 2.dp),
        )
        // Only the first genre is shown; a game with no genres shows no label line.
        game.genres.firstOrNull()?.let { g ->
            genreLabel(g).takeIf { it.isNotBlank() }?.let { label ->
                Spacer(Modifier.height(2.dp))
                Text(
                    label,
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = 2.dp),
                )
            }
        }
    }
}

/**
 * Chat bubble for a shared game result; it renders nothing when the body is not a Playgama share.
 */
@Composable
fun PlaygamaShareBubble(body: String, onPlay: (PlaygamaLaunch) -> Unit) {
    // Parsing is cached per body and repeated only when the message text changes; the elvis return
    // leaves the composable without emitting any UI.
    val launch = remember(body) { parsePlaygamaShare(body) } ?: return
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .width(260.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(Color(0xFF1A2740), Color(0xFF121A2B))),
            )
            .border(1.dp, Color.White.copy(alpha = 0.14f), shape)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank icon shows the placeholder tile instead of requesting an empty image
            // address.
            if (launch.icon.isNotBlank()) {
                AsyncImage(
                    model = launch.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.08f)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(brandAccent.copy(alpha = 0.28f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.SportsEsports,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = Color.White,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    launch.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The score line adds the player's name when one is given; a share with score 120
                // and no name shows "Рекорд 120".
                Text(
                    if (launch.playerName.isNotBlank()) {
                        "${launch.playerName} · рекорд ${launch.score}"
                    } else {
                        "Рекорд ${launch.score}"
                    },
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Passes the parsed launch unchanged to the caller; the bubble itself opens nothing.
        Button(
            onClick = { onPlay(launch) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
        ) {
            Text("Playgama")
        }
    }
}

/**
 * Static notice bubble whose only action forwards the tap to onOpenGames.
 */
@Composable
fun DurakRetiredBubble(onOpenGames: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier
            .width(260.dp)
            .clip(shape)
            .background(Color(0xFF17212B).copy(alpha = 0.92f))
            .border(1.dp, Color.White.copy(alpha = 0.14f), shape)
            .padding(14.dp),
    ) {
        Text(
            "Дурак больше недоступен",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Откройте Мини-игры Playgama",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onOpenGames,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
        ) {
            Text("Playgama")
        }
    }
}
