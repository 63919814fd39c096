/*
 * Converts between inline emoji tokens in message text and sticker image paths, and finds, detects
 * or blanks those tokens. A token holds a pack and a name, either in the general ":ce:pack/name:"
 * form or behind a two-letter prefix bound to one built-in pack. findTokens maps each token to its
 * pack and name, customEmojiUrl turns a pack and name into a relative upload path, and urlToToken
 * turns such a path back into the shortest token. A shared HTTP client with fixed timeouts and
 * headers is also kept here.
 */
package com.wellalix.app.util

import com.wellalix.app.data.model.StickerPackDto
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object CustomEmoji {
    /**
     * Packs listed here are served as GIF, and every other pack resolves to PNG.
     */
    private val gifPacks = setOf("qubi-anim-emoji", "gangster-anim-emoji")

    /**
     * The path is relative, e.g. pack "qubi-anim-emoji" and name "wave" give
     * "/uploads/stickers/qubi-anim-emoji/wave.gif".
     */
    fun customEmojiUrl(pack: String, name: String): String {
        val ext = if (pack in gifPacks) "gif" else "png"
        return "/uploads/stickers/$pack/$name.$ext"
    }

    // Inline emoji tokens: ":ce:pack/name:" for any pack, short prefixes for the built-in packs
    val TOKEN_REGEX = Regex(
        ":ce:([a-z0-9_-]+)/([a-z0-9_-]+):|:qe:([a-z0-9_-]+):|:qn:([a-z0-9_-]+):|:gg:([a-z0-9_-]+):|:qa:([a-z0-9_-]+):|:ga:([a-z0-9_-]+):",
        RegexOption.IGNORE_CASE,
    )

    /**
     * range is the token's span in the scanned text, so a caller can replace the token in place.
     */
    data class TokenHit(val pack: String, val name: String, val range: IntRange)

    /**
     * The capture group used depends on which alternative matched: groups 1 and 2 for ":ce:", then
     * 3 to 7 for the short prefixes in regex order.
     */
    fun findTokens(text: String): List<TokenHit> =
        TOKEN_REGEX.findAll(text).mapNotNull { m ->
            when {
                // Only the ":ce:" pack is lowercased, and names keep their case because matching
                // ignores case, e.g. ":QE:Smile:" gives pack "qchat-emoji" and name "Smile".
                m.value.startsWith(":ce:", true) -> TokenHit(m.groupValues[1].lowercase(), m.groupValues[2], m.range)
                m.value.startsWith(":qe:", true) -> TokenHit("qchat-emoji", m.groupValues[3], m.range)
                m.value.startsWith(":qn:", true) -> TokenHit("quna-emoji", m.groupValues[4], m.range)
                m.value.startsWith(":gg:", true) -> TokenHit("gangster-emoji", m.groupValues[5], m.range)
                m.value.startsWith(":qa:", true) -> TokenHit("qubi-anim-emoji", m.groupValues[6], m.range)
                m.value.startsWith(":ga:", true) -> TokenHit("gangster-anim-emoji", m.groupValues[7], m.range)
                else -> null
            }
        }.toList()

    fun urlToToken(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // The query string is cut first so the end-anchored extension still matches, e.g.
        // ".../wave.png?v=2".
        val path = url.substringBefore('?')
        val m = Regex("""/uploads/stickers/([a-z0-9_-]+)/([a-z0-9_-]+)\.(?:png|webp|gif)$""", RegexOption.IGNORE_CASE)
            .find(path) ?: return null
        val pack = m.groupValues[1].lowercase()
        val name = m.groupValues[2]
        // Paths whose pack name lacks "emoji", such as ordinary sticker packs, give null.
        if ("emoji" !in pack) return null
        // Built-in packs get their short prefix, and any other pack falls back to
        // ":ce:pack/name:", which findTokens parses back to the same pack.
        return when (pack) {
            "qchat-emoji" -> ":qe:$name:"
            "gangster-emoji" -> ":gg:$name:"
            "qubi-anim-emoji" -> ":qa:$name:"
            "gangster-anim-emoji" -> ":ga:$name:"
            "quna-emoji" -> ":qn:$name:"
            else -> ":ce:$pack/$name:"
        }
    }

    /**
     * Each whole token becomes one fixed emoji character, so previews show no raw token syntax.
     */
    fun stripForPreview(text: String): String =
        TOKEN_REGEX.replace(text, "\uD83D\uDE42")

    fun hasTokens(text: String): Boolean =
        TOKEN_REGEX.containsMatchIn(text)

    /**
     * Either a kind of "emoji" in any case or an id ending in "-emoji" marks the pack.
     */
    fun isEmojiPack(pack: StickerPackDto): Boolean {
        if (pack.kind.equals("emoji", ignoreCase = true)) return true
        return pack.id.endsWith("-emoji")
    }

    private val json = Json { ignoreUnknownKeys = true }

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "QchatAndroid/1.0.934")
                .header("Accept", "application/json,*/*")
                .build()
            chain.proceed(req)
        }
        .build()

    @Serializable
    private data class EmojiCatalog(
        val version: Int = 1,
        val emojiPacks: List<String> = emptyList(),
        val stickerPackExtras: List<String> = emptyList(),
    )

    @Serializable
    private data class RawPack(
        val id: String,
        val title: String = "",
        val kind: String? = null,
        val version: Int? = null,
        val iconUrl: String? = null,
        val stickers: List<String> = emptyList(),
        val categories: List<RawCat>? = null,
    )

    @Serializable
    private data class RawCat(
        val id: String = "",
        val title: String = "",
        val icon: String? = null,
        val stickers: List<String> = emptyList(),
    )

    private fun fetchText(url: String): String {
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            return resp.body?.string().orEmpty()
        }
    }

    suspend fun mergePacks(apiPacks: List<StickerPackDto>): List<StickerPackDto> =
        withContext(Dispatchers.IO) {
            apiPacks
        }
}
