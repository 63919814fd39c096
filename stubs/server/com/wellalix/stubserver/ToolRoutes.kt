/*
 * Stands for: the backend's chat tools and fetchers of outside addresses. The outside services
 * behind the tools (weather, currency rates, the encyclopedia) can't be reached here: the store
 * holds their data ([ToolsData], empty at start, filled by a test) and each route answers from it.
 * Translation is a plain stand-in: no engine runs here, the store's phrase table answers. The map
 * tool computes its addresses from coordinates (there is no geocoder). Link previews and GIF ingest
 * fetch the address they are given, as the backend does; the game cover proxy serves the cover the
 * data folder holds for the catalog's game.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.LinkPreviewDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.Charset
import java.time.Duration
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot

/** The weather at a place. */
class WeatherReading(val place: String, val lat: Double, val lon: Double, val tempC: Double, val description: String)

/** An encyclopedia article's summary, in [lang]. */
class Article(val lang: String, val title: String, val extract: String, val url: String)

/** The tools' data this server holds. */
class ToolsData {
    val weather = mutableListOf<WeatherReading>()
    /** Units of each currency that one US dollar buys. */
    val usdRates = linkedMapOf<String, Double>()
    val articles = mutableListOf<Article>()
    /** The translation stand-in's phrase table: target language -> phrase -> translation. */
    val phrases = hashMapOf<String, MutableMap<String, String>>()
}

/** Kilometres between two points (flat approximation, fine at city scale). */
private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double) =
    hypot((lat2 - lat1) * 110.57, (lon2 - lon1) * 111.32 * cos(Math.toRadians((lat1 + lat2) / 2)))

private val web = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
    .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build()

/** GETs an http(s) [url] from an outside host, as the backend does; a failure or non-2xx answer is a 502. */
suspend fun fetchOutside(url: String): HttpResponse<ByteArray> {
    val uri = runCatching { URI(url.trim()) }.getOrNull()?.takeIf { it.scheme in setOf("http", "https") && it.host != null } ?: badRequest("Invalid URL")
    val res = withContext(Dispatchers.IO) {
        runCatching { web.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofByteArray()) }.getOrNull()
    } ?: fail(HttpStatusCode.BadGateway, "Could not fetch the address")
    if (res.statusCode() !in 200..299) fail(HttpStatusCode.BadGateway, "The address answered ${res.statusCode()}")
    return res
}

private fun unescape(s: String) = s.replace(Regex("&(#\\d+|amp|lt|gt|quot|apos|#39);")) { m ->
    when (val e = m.groupValues[1]) { "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos", "#39" -> "'"; else -> e.drop(1).toInt().toChar().toString() }
}.trim()

/** A page's preview: og:title / og:description / og:image, else its <title> and meta description. */
suspend fun fetchPreview(url: String): LinkPreviewDto {
    val res = fetchOutside(url)
    val type = res.headers().firstValue("Content-Type").orElse("")
    if (!type.contains("html", true)) return LinkPreviewDto(url)
    val charset = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE).find(type)?.groupValues?.get(1)
    val html = String(res.body(), runCatching { Charset.forName(charset) }.getOrNull() ?: Charsets.UTF_8)
    val metas = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE).findAll(html).map { it.value }.toList()
    fun meta(key: String) = metas.firstOrNull { Regex("(property|name)\\s*=\\s*[\"']${Regex.escape(key)}[\"']", RegexOption.IGNORE_CASE).containsMatchIn(it) }
        ?.let { Regex("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE).find(it) }?.let { unescape(it.groupValues[2] + it.groupValues[3]) }
    val title = meta("og:title") ?: Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)?.let { unescape(it.groupValues[1]) }
    val image = meta("og:image")?.let { runCatching { res.uri().resolve(it).toString() }.getOrNull() }
    return LinkPreviewDto(url, title.orEmpty(), (meta("og:description") ?: meta("description")).orEmpty(), image)
}

fun Route.toolRoutes(store: Store) {
    // By the place's name, or the nearest place within 50 km of the coordinates.
    get("/api/tools/weather") {
        val q = call.request.queryParameters
        call.respond(store.tx {
            me(call)
            val lat = q["lat"]?.toDoubleOrNull(); val lon = q["lon"]?.toDoubleOrNull()
            val w = (if (lat != null && lon != null) tools.weather.minByOrNull { km(lat, lon, it.lat, it.lon) }?.takeIf { km(lat, lon, it.lat, it.lon) <= 50 }
            else tools.weather.firstOrNull { it.place.equals(q["q"]?.trim(), true) }) ?: notFound("Place not found")
            // city/temp for the tool's sheet; place/tempC for the sent card's notification preview
            buildJsonObject {
                put("city", w.place); put("place", w.place); put("temp", w.tempC); put("tempC", w.tempC)
                put("description", w.description); put("lat", w.lat); put("lon", w.lon)
            }
        })
    }
    // Rates of [symbols] against [base], converted through the dollar table.
    get("/api/tools/fx") {
        val q = call.request.queryParameters
        val base = (q["base"] ?: "USD").trim().uppercase()
        call.respond(store.tx {
            me(call)
            val perUsd = mapOf("USD" to 1.0) + tools.usdRates
            val b = perUsd[base] ?: notFound("Unknown currency $base")
            val wanted = q["symbols"]?.split(',')?.map { it.trim().uppercase() }?.filter { it.isNotEmpty() } ?: perUsd.keys.toList()
            val rates = wanted.filter { it != base }.mapNotNull { s -> perUsd[s]?.let { s to Math.round(it / b * 10_000) / 10_000.0 } }
            if (rates.isEmpty()) notFound("No rates")
            buildJsonObject { put("base", base); putJsonObject("rates") { rates.forEach { (s, v) -> put(s, v) } } }
        })
    }
    // The article titled [q] (or the first whose title contains it) in [lang].
    get("/api/tools/wikipedia") {
        val q = call.request.queryParameters
        val text = q["q"]?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest()
        call.respond(store.tx {
            me(call)
            val inLang = tools.articles.filter { it.lang == (q["lang"] ?: "ru") }
            val a = inLang.firstOrNull { it.title.equals(text, true) } ?: inLang.firstOrNull { it.title.contains(text, true) } ?: notFound("Article not found")
            buildJsonObject { put("title", a.title); put("extract", a.extract); put("url", a.url) }
        })
    }
    // No translation engine runs here: the text is looked up whole in the phrase table of the target language.
    post("/api/tools/translate") {
        val r = call.receive<Map<String, String>>()
        call.respond(store.tx {
            me(call)
            val to = r["to"] ?: "ru"
            val text = r["text"]?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest()
            val t = tools.phrases[to]?.entries?.firstOrNull { it.key.equals(text, true) }?.value ?: notFound("No translation")
            buildJsonObject { put("text", t); put("to", to) }
        })
    }
    // A map around "lat,lon": the embed address and the map page's link. Only coordinates are found (no geocoder).
    get("/api/tools/osm-embed") {
        val q = call.request.queryParameters["q"] ?: badRequest()
        store.tx { me(call) }
        val m = Regex("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*").matchEntire(q)
        val lat = m?.groupValues?.get(1)?.toDouble(); val lon = m?.groupValues?.get(2)?.toDouble()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) return@get call.respond(JsonObject(emptyMap()))
        fun f(x: Double) = "%.4f".format(Locale.ROOT, x)
        call.respond(buildJsonObject {
            put("embedUrl", "https://www.openstreetmap.org/export/embed.html?bbox=${f(lon - 0.01)}%2C${f(lat - 0.01)}%2C${f(lon + 0.01)}%2C${f(lat + 0.01)}&layer=mapnik&marker=${f(lat)}%2C${f(lon)}")
            put("link", "https://www.openstreetmap.org/?mlat=${f(lat)}&mlon=${f(lon)}#map=16/${f(lat)}/${f(lon)}")
        })
    }
    // The catalog's game whose icon or banner is [u] (any size asked): its cover from <data dir>/app/data/playgama-covers/<slug>.*
    get("/api/games/playgama/cover") {
        val u = call.request.queryParameters["u"]?.substringBefore('?') ?: badRequest()
        val games = runCatching { wireJson.parseToJsonElement(File(store.dataDir, "app/data/playgama-catalog.json").readText()).jsonObject["games"]!!.jsonArray }.getOrNull().orEmpty()
        val slug = games.map { it.jsonObject }.firstOrNull { g -> listOf("icon", "banner").any { g[it]?.jsonPrimitive?.contentOrNull?.substringBefore('?') == u } }
            ?.get("slug")?.jsonPrimitive?.contentOrNull ?: notFound("Game not found")
        val cover = File(store.dataDir, "app/data/playgama-covers").listFiles().orEmpty().firstOrNull { it.isFile && it.nameWithoutExtension == slug } ?: notFound()
        call.respondRanged(cover)
    }
}
