/*
 * Turns a chat message into a short one-line preview string for notifications and the chat list.
 * forMessage collapses album members into one label and otherwise delegates to format. format
 * switches on the message type, returning fixed labels or calling small JSON-reading helpers, and
 * those helpers fall back to a generic label when parsing fails. For types with no case of their
 * own, format decrypts bodies that look end-to-end encrypted, or detects raw JSON cards by key
 * substrings in a fixed order before falling back to cleaned plain text. No state is kept between
 * calls.
 */
package com.wellalix.app.notify

import android.content.Context
import com.wellalix.app.crypto.E2ECrypto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.chat.QpayMessageParser
import com.wellalix.app.ui.chat.StarsGiftMessageParser
import com.wellalix.app.ui.chat.parseQubiStarsInsufficient
import com.wellalix.app.ui.chat.stripAllQubiStarsMarkers
import com.wellalix.app.util.CustomEmoji
import com.wellalix.app.util.DisplayText
import com.wellalix.app.util.TextFormat
import org.json.JSONObject

object MessagePreview {

    /**
     * Either condition is enough, so a body beginning with the "QE2E" prefix is sent to decryption
     * even when the caller's flag is false.
     */
    fun looksEncrypted(body: String, isEncrypted: Boolean = false): Boolean =
        isEncrypted || body.startsWith("QE2E")

    fun forMessage(context: Context, msg: MessageDto): String {
        val g = msg.mediaGroupId
        // Only image, gif and video items with a non-blank group id get an album label: video
        // gives the film label, while image and gif give the camera label. Other types in a group
        // fall through to format and get their usual per-item preview.
        if (!g.isNullOrBlank() && msg.type in setOf("image", "gif", "video")) {
            return when (msg.type) {
                "video" -> "🎬 Альбом"
                else -> "📷 Альбом"
            }
        }
        return format(context, msg.type, msg.body, msg.isEncrypted)
    }

    /**
     * Any type not listed here, including ordinary text and unknown types, reaches the final else
     * branch, which inspects the body itself.
     */
    fun format(context: Context, type: String, body: String, isEncrypted: Boolean = false): String =
        when (type) {
            "voice" -> "🎤 Голосовое"
            "audio" -> "🎤 Голосовое"
            "music" -> parseMusicForPreview(body)
            "image" -> "📷 Фото"
            "gif" -> "📷 Фото"
            "video" -> "🎬 Видео"
            "video_note" -> "⭕ Видеосообщение"
            "file" -> "📎 Файл"
            "call" -> parseCallPreview(body)
            "sticker" -> {
                // Custom-emoji markup is removed first. If nothing is left, the generic sticker
                // label is used, and the result is capped at 32 characters.
                val t = CustomEmoji.stripForPreview(body).trim()
                DisplayText.oneLine(t.ifBlank { "🙂 Стикер" }, 32)
            }
            "stars_gift" -> StarsGiftMessageParser.preview(body)
            "qpay" -> QpayMessageParser.preview(body)
            "game_invite" -> gameInvitePreview(body)
            "game" -> gameInvitePreview(body)
            "apk_canary" -> {
                // When the body carries the readable header "🧪 Тест APK <version>", the preview is
                // the first non-blank line that is not card boilerplate (header, download line,
                // hashtag, status marks, download hint). For example, "🧪 Тест APK 1.2.3\nFixed
                // login\nСкачать: …" gives "Fixed login". If every line is boilerplate, the header
                // is rebuilt from the captured version.
                val fromBody = Regex("🧪\\s*Тест APK\\s+(\\S+)").find(body.trim())
                    ?.groupValues?.getOrNull(1).orEmpty()
                if (fromBody.isNotBlank()) {
                    (
                        body.lineSequence()
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .filterNot { line ->
                                line.startsWith("🧪") ||
                                    line.startsWith("Скачать:") ||
                                    line.startsWith("#apk_canary") ||
                                    line.startsWith("✅") ||
                                    line.startsWith("✖") ||
                                    line.startsWith("Скачайте APK")
                            }
                            .firstOrNull()
                            ?: "🧪 Тест APK $fromBody"
                        ).take(120)
                } else {
                    // Without the readable header, the card is parsed from the first '{' onward. A
                    // null result leaves both fields empty, so the generic label is used.
                    val json = extractBotCardJson(body)
                    val versionName = json?.optString("versionName").orEmpty()
                    val changelog = json?.optString("changelog").orEmpty()
                        .lineSequence()
                        .map { it.trim() }
                        .firstOrNull { it.isNotBlank() }
                    when {
                        // The first non-blank changelog line takes priority over the version
                        // label. take(120) cuts at a character count, not at a word boundary.
                        !changelog.isNullOrBlank() -> changelog.take(120)
                        versionName.isNotBlank() -> "🧪 Тест APK $versionName"
                        else -> "🧪 Тест обновления APK"
                    }
                }
            }
            "apk_draft" -> {
                // The captured version is used only in the fallback, when every remaining line is
                // draft boilerplate (package header, hashtag, edits line, progress or result
                // marks).
                val fromBody = Regex("Черновик APK\\s+(\\S+)").find(body.trim())
                    ?.groupValues?.getOrNull(1).orEmpty()
                (
                    body.lineSequence()
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .filterNot { line ->
                            line.startsWith("📦") ||
                                line.startsWith("#apk_draft") ||
                                line.startsWith("Правки") ||
                                line.startsWith("⏳") ||
                                line.startsWith("❌") ||
                                line.startsWith("✅")
                        }
                        .firstOrNull()
                        ?: if (fromBody.isNotBlank()) "📦 Черновик APK $fromBody" else "📦 Черновик APK"
                    ).take(120)
            }
            "pwa_canary" -> {
                // The body is parsed separately for each field. Malformed JSON leaves both values
                // empty, which gives the plain "🧪 Тест PWA" label. Status is compared trimmed and
                // lowercased, so "Approved " counts as approved.
                val shellVersion = runCatching { JSONObject(body).optString("shellVersion").trim() }.getOrNull().orEmpty()
                val status = runCatching { JSONObject(body).optString("status").trim().lowercase() }.getOrNull().orEmpty()
                when (status) {
                    "approved" -> if (shellVersion.isNotBlank()) "✅ PWA $shellVersion" else "✅ PWA раскатано"
                    "rejected", "cancelled" -> if (shellVersion.isNotBlank()) "✖ PWA тест $shellVersion" else "✖ PWA тест"
                    else -> if (shellVersion.isNotBlank()) "🧪 Тест PWA $shellVersion" else "🧪 Тест PWA"
                }
            }
            "update" -> {
                // The first non-blank line is kept only if it mentions "обновлен" or "Qchat"
                // (ignoring case). Any other first line, or an empty body, shows the generic
                // update label.
                val first = DisplayText.multiline(body).lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
                when {
                    first.contains("обновлен", ignoreCase = true) ||
                        first.contains("Qchat", ignoreCase = true) -> DisplayText.oneLine(first, 120)
                    else -> "🚀 Доступно обновление"
                }
            }
            "weather" -> weatherLabel(body)
            "gift" -> giftLabel(body)
            else -> {
                // If decryption fails or yields blank text, a neutral label is shown instead of
                // the ciphertext.
                if (looksEncrypted(body, isEncrypted)) {
                    val clear = runCatching { E2ECrypto.decrypt(context, body) }.getOrNull()
                    if (clear.isNullOrBlank()) "Новое сообщение" else {
                        DisplayText.oneLine(CustomEmoji.stripForPreview(clear.trim()), 120)
                    }
                } else {
                    // The card checks below match raw substrings rather than parsed keys, and the
                    // first match wins. For example, any object containing a "q" or "o" key is
                    // labelled a poll even if it also has "callId" or "giftKey".
                    val trimmed = body.trim()
                    // Untyped messages may carry JSON cards; recognise them by their keys.
                    if (trimmed.startsWith("{") && (trimmed.contains("\"q\"") || trimmed.contains("\"o\""))) {
                        "📊 Опрос"
                    } else if (trimmed.startsWith("{") && trimmed.contains("\"callId\"")) {
                        parseCallPreview(trimmed)
                    } else if (trimmed.startsWith("{") && trimmed.contains("\"giftKey\"")) {
                        giftLabel(trimmed)
                    } else if (trimmed.startsWith("{") &&
                        (
                            trimmed.contains("\"kind\":\"pwa_canary\"") ||
                                trimmed.contains("\"kind\": \"pwa_canary\"") ||
                                (trimmed.contains("\"shellVersion\"") && trimmed.contains("\"testerUsernames\""))
                            )
                    ) {
                        // This mirrors the typed pwa_canary case, so an untyped PWA card gets the
                        // same labels.
                        val shellVersion = runCatching { JSONObject(trimmed).optString("shellVersion").trim() }.getOrNull().orEmpty()
                        val status = runCatching { JSONObject(trimmed).optString("status").trim().lowercase() }.getOrNull().orEmpty()
                        when (status) {
                            "approved" -> if (shellVersion.isNotBlank()) "✅ PWA $shellVersion" else "✅ PWA раскатано"
                            "rejected", "cancelled" -> if (shellVersion.isNotBlank()) "✖ PWA тест $shellVersion" else "✖ PWA тест"
                            else -> if (shellVersion.isNotBlank()) "🧪 Тест PWA $shellVersion" else "🧪 Тест PWA"
                        }
                    } else if (trimmed.startsWith("{") &&
                        (
                            trimmed.contains("\"kind\":\"apk_canary\"") ||
                                trimmed.contains("\"kind\": \"apk_canary\"") ||
                                (trimmed.contains("\"versionCode\"") && trimmed.contains("\"apkUrl\"") && trimmed.contains("\"testerUsernames\""))
                            )
                    ) {
                        // For untyped APK cards, an approved, rejected or cancelled status
                        // replaces the changelog preview. Only other statuses, or none, fall back
                        // to the changelog line, then the version, then the generic label.
                        val obj = runCatching { JSONObject(trimmed) }.getOrNull()
                        val versionName = obj?.optString("versionName").orEmpty()
                        val changelog = obj?.optString("changelog").orEmpty()
                            .lineSequence()
                            .map { it.trim() }
                            .firstOrNull { it.isNotBlank() }
                        val status = obj?.optString("status").orEmpty().trim().lowercase()
                        when (status) {
                            "approved" -> if (versionName.isNotBlank()) "✅ APK $versionName" else "✅ APK раскатано"
                            "rejected", "cancelled" -> if (versionName.isNotBlank()) "✖ APK тест $versionName" else "✖ APK тест"
                            else -> when {
                                !changelog.isNullOrBlank() -> changelog.take(120)
                                versionName.isNotBlank() -> "🧪 Тест APK $versionName"
                                else -> "🧪 Тест обновления APK"
                            }
                        }
                    } else if (trimmed.startsWith("{") &&
                        trimmed.contains("\"kind\"") &&
                        trimmed.contains("\"gift\"") &&
                        StarsGiftMessageParser.parse(trimmed) != null
                        ) {
                            // The stars-gift preview is used only after the parser accepts the
                            // body, so an object with "kind" and "gift" keys that the parser
                            // rejects continues to the later checks.
                            StarsGiftMessageParser.preview(trimmed)
                        } else if (trimmed.startsWith("{") &&
                            trimmed.contains("\"kind\"") &&
                            trimmed.contains("\"amount\"") &&
                            QpayMessageParser.parse(trimmed) != null
                        ) {
                            // Qpay is tried before the second stars-gift test, so an "amount" card
                            // that both parsers accept is shown as a Qpay preview.
                            QpayMessageParser.preview(trimmed)
                        } else if (trimmed.startsWith("{") &&
                            trimmed.contains("\"kind\"") &&
                            trimmed.contains("\"amount\"") &&
                            StarsGiftMessageParser.parse(trimmed) != null
                        ) {
                            StarsGiftMessageParser.preview(trimmed)
                        } else if (trimmed.startsWith("{") &&
                            (trimmed.contains("\"game\":\"durak\"") || trimmed.contains("\"game\":\"playgama\"") )
                        ) {
                            // Only the exact compact spellings "game":"durak" and
                            // "game":"playgama" match here; a space after the colon skips this
                            // branch.
                            gameInvitePreview(trimmed)
                        } else if (trimmed.startsWith("{") &&
                            (trimmed.contains("\"kind\":\"weather\"") || trimmed.contains("\"type\":\"weather\"") )
                        ) {
                            // Weather cards are recognised by either a kind or a type field, using
                            // the same compact substring spelling.
                            weatherLabel(trimmed)
                        } else if (parseQubiStarsInsufficient(trimmed) != null) {
                        "Не хватает звёзд"
                    } else {
                        // Stars markers are removed. If the text held only markers, the original
                        // is kept rather than showing nothing. Formatting and custom-emoji markup
                        // are then stripped, and a blank result becomes the generic label.
                        val stripped = stripAllQubiStarsMarkers(trimmed).ifBlank { trimmed }
                        val plain = TextFormat.strip(stripped)
                        DisplayText.oneLine(CustomEmoji.stripForPreview(plain), 120).ifBlank { "Новое сообщение" }
                    }
                }
            }
        }

    /**
     * A missing title becomes "Трек" and the artist is appended only when present. Any Throwable,
     * not just JSON errors, gives the generic music label.
     */
    private fun parseMusicForPreview(body: String): String =
        try {
            val d = JSONObject(body)
            val title = d.optString("title").ifBlank { "Трек" }
            val artist = d.optString("artist")
            if (artist.isBlank()) "🎵 $title" else "🎵 $title — $artist"
        } catch (_: Throwable) {
            "🎵 Музыка"
        }

    /**
     * The JSON is taken from the first '{' to the end of the body, so header text before the card
     * is skipped. With no brace, or unparseable JSON, the result is null.
     */
    private fun extractBotCardJson(body: String): JSONObject? {
        val marker = body.indexOf('{')
        if (marker < 0) return null
        return runCatching { JSONObject(body.substring(marker)) }.getOrNull()
    }

    private fun weatherLabel(body: String): String =
        try {
            val d = JSONObject(body)
            val place = d.optString("place").ifBlank { "Погода" }
            // NaN is the default for a missing or non-numeric value, which suppresses the
            // temperature. toInt truncates toward zero, so 21.7 shows as "21°" and -3.8 as "-3°".
            val tempC = d.optDouble("tempC", Double.NaN)
            if (!tempC.isNaN() && !tempC.isInfinite()) {
                "🌤 $place · ${tempC.toInt()}°"
            } else "🌤 $place"
        } catch (_: Exception) {
            "🌤 Погода"
        }

    private fun gameInvitePreview(body: String): String =
        try {
            val d = JSONObject(body)
            if (d.optString("game") == "playgama") {
                val title = d.optString("title").ifBlank { "Мини-игра" }
                // The score is appended only when positive. Other game values, such as durak,
                // always get the generic mini-games label.
                val score = d.optInt("score", 0)
                if (score > 0) "🎮 $title · $score" else "🎮 $title"
            } else {
                "🎮 Мини-игры"
            }
        } catch (_: Exception) {
            "🎮 Мини-игры"
        }

    private fun giftLabel(body: String): String =
        try {
            val d = JSONObject(body)
            val emoji = d.optString("emoji").ifBlank { "🎁" }
            val title = d.optString("title").ifBlank { "Подарок" }
            // The anonymous flag changes only the wording; emoji and title defaults apply in both
            // forms.
            if (d.optBoolean("anonymous", false)) {
                "$emoji Анонимный подарок: $title"
            } else {
                "$emoji Подарок: $title"
            }
        } catch (_: Exception) {
            "🎁 Подарок"
        }

    private fun parseCallPreview(body: String): String =
        try {
            val d = JSONObject(body)
            // A missing outcome counts as missed, and any outcome other than answered or declined
            // also gets the missed label. callType only affects the answered wording.
            val outcome = d.optString("outcome", "missed")
            val video = d.optString("callType", "audio") == "video"
            val dur = d.optLong("durationSec", 0)
            val label = when (outcome) {
                "answered" -> if (video) "Видеозвонок" else "Звонок"
                "declined" -> "Отклонённый звонок"
                else -> "Пропущенный звонок"
            }
            // Only answered calls with a positive duration show a timer, and they carry no phone
            // emoji. For example, 125 seconds gives m=2 and s=5, so the preview is "Звонок ·
            // 2:05".
            if (outcome == "answered" && dur > 0) {
                val m = dur / 60
                val s = dur % 60
                "$label · $m:${s.toString().padStart(2, '0')}"
            } else {
                "📞 $label"
            }
        } catch (_: Exception) {
            "📞 Звонок"
        }

    fun forChatList(context: Context, type: String?, body: String?, isEncrypted: Boolean): String {
        // The placeholder appears only when both type and body are null or blank. A null type with
        // a body is passed on as an empty type and handled by format's final branch.
        if (body.isNullOrBlank() && type.isNullOrBlank()) return "Нет сообщений"
        return format(context, type.orEmpty(), body.orEmpty(), isEncrypted)
    }
}
