/*
 * Supplies GIF lists and GIF file bytes, trying the app's backend API first and falling back to
 * direct Tenor v2 requests. `trending` and `search` call `QchatApi` through a Hilt entry point. If
 * that call yields nothing, they build a Tenor URL, which `fetch` downloads and parses into
 * `GifItem`s. `downloadBytes` first asks the backend to ingest the GIF into its uploads and
 * downloads that copy, otherwise it downloads the given URL. Blocking OkHttp calls run on
 * `Dispatchers.IO` with one shared client.
 */
package com.wellalix.app.data.gif

import android.content.Context
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.GifIngestRequest
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.text.Charsets

/**
 * Without a `context`, `apiOrNull` returns null, so every call takes the Tenor or direct-download
 * path.
 */
class GifRepository(
    private val context: Context? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val apiKey = "".trim()
    private val clientKey = "qchat_android"

    /**
     * A failing backend call, a null list and a missing API all lead to the fallback. An empty
     * list from the backend is returned as is.
     */
    suspend fun trending(limit: Int = 24): List<GifItem> =
        apiOrNull()
            ?.runCatching {
                gifTrending(limit)?.map { GifItem(it.id, it.previewUrl, it.gifUrl) }
            }
            ?.getOrNull()
            ?: run {
                // Tenor needs a key, so with a blank `apiKey` the fallback throws
                // `IllegalStateException` instead of sending a request.
                if (apiKey.isBlank()) {
                    error("GIF недоступны. Проверьте сеть или обновите приложение.")
                }
                val url = "https://tenor.googleapis.com/v2/featured?" +
                    "key=$apiKey&client_key=$clientKey&limit=$limit" +
                    "&media_filter=tinygif,gif&contentfilter=medium"
                fetch(url)
            }

    suspend fun search(query: String, limit: Int = 24): List<GifItem> {
        // Blank input becomes "hi", so a search always has a term. For example, "  " searches
        // "hi".
        val q = query.trim().ifBlank { "hi" }
        apiOrNull()?.runCatching {
            // The `return` inside the lambda leaves `search` with the backend list. Exceptions are
            // swallowed by `runCatching`, and a null list falls through to Tenor.
            gifSearch(q, limit)?.map { GifItem(it.id, it.previewUrl, it.gifUrl) }?.let { return it }
        }
        if (apiKey.isBlank()) {
            error("GIF недоступны. Проверьте сеть или обновите приложение.")
        }
        // The query is URL-encoded because it is spliced into the query string. For example, "good
        // day" becomes "good+day".
        val encoded = URLEncoder.encode(q, Charsets.UTF_8.name())
        val url = "https://tenor.googleapis.com/v2/search?" +
            "q=$encoded&key=$apiKey&client_key=$clientKey&limit=$limit" +
            "&media_filter=tinygif,gif&contentfilter=medium"
        return fetch(url)
    }

    suspend fun ingestToUploads(url: String): String? {
        val api = apiOrNull() ?: return null
        val mediaUrl = runCatching { api.gifIngest(GifIngestRequest(url)).url }.getOrNull()
        // Only paths under `/uploads/` count as a successful ingest. Any other URL, a failure or a
        // missing API gives null.
        return mediaUrl?.trim()?.takeIf { it.startsWith("/uploads/") }
    }

    suspend fun downloadBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        // The backend copy is tried first. A non-success status or an empty body falls through to
        // downloading the original `url`.
        ingestToUploads(url)?.takeIf { it.isNotBlank() }?.let { uploadUrl ->
            val full = if (uploadUrl.startsWith("http")) uploadUrl else {
                "${BackendUrl.base}$uploadUrl"
            }
            val req = okhttp3.Request.Builder().url(full).get().build()
            client.newCall(req).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.bytes()?.takeIf { it.isNotEmpty() }?.let { return@withContext it }
                }
            }
        }
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                // The direct download is the last resort, so a non-success status throws with the
                // HTTP code.
                error("Не удалось скачать GIF: HTTP ${response.code}")
            }
            response.body?.bytes() ?: error("Пустой GIF")
        }
    }

    // Разбор ответа Tenor v2: results[].id и media_formats (tinygif / gif)
    private suspend fun fetch(url: String): List<GifItem> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                error("GIF недоступны. Проверьте сеть или обновите приложение.")
            }
            val body = response.body?.string().orEmpty()
            val results = json.parseToJsonElement(body).jsonObject["results"]?.jsonArray.orEmpty()
            results.mapNotNull { element ->
                val item = element.jsonObject
                // Results without `media_formats` or a `gif` URL are dropped. If `tinygif` is
                // missing, the preview reuses the `gif` URL, and a missing id becomes "".
                val formats = item["media_formats"]?.jsonObject ?: return@mapNotNull null
                val gifUrl = formats["gif"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                    ?: return@mapNotNull null
                val previewUrl = formats["tinygif"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull ?: gifUrl
                GifItem(item["id"]?.jsonPrimitive?.contentOrNull.orEmpty(), previewUrl, gifUrl)
            }
        }
    }

    private fun apiOrNull(): QchatApi? {
        val app = context?.applicationContext ?: return null
        // Looking up the entry point can throw, for example in an application that isn't set up
        // with Hilt. That is turned into null, so callers fall back.
        return runCatching {
            EntryPointAccessors.fromApplication(app, ApiEntryPoint::class.java).qchatApi()
        }.getOrNull()
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ApiEntryPoint {
        fun qchatApi(): QchatApi
    }
}
