/*
 * Reads and removes service markers in chat text: star shortfall `[qi:…]`, star spend `[qs:…]`,
 * and model tags `[qm:…]` or a leading gear-emoji line. Each parser reads numbers or names from
 * regex groups, then cleans the reply through stripAllQubiStarsMarkers. Brackets may be single or
 * doubled, ASCII or ⟦⟧, and separators may be |, l, L or fullwidth ｜. Model ids map to a label, a
 * subtitle and an art key, and art keys map to drawables.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.R

/**
 * The groups are need, an optional have, an optional free flag, and then everything after the
 * marker and one optional newline as the body. For example, `[qi:5|2]\nHi` gives need 5, have 2,
 * free false, body "Hi".
 */
private val qiRe = Regex("[⟦\\[]{1,2}qi:(\\d+)(?:[|lL｜](\\d+)(?:[|lL｜](free))?)?[⟧\\]]{1,2}\\s*\\n?(.*)", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
/** Любой маркер недостатка звёзд `[qi:…]`. */
private val qiAnyRe = Regex("[⟦\\[]{1,2}\\s*qi\\s*:[^⟧\\]]*[⟧\\]]{1,2}", RegexOption.IGNORE_CASE)
/**
 * Unlike the qi marker, a spend marker requires both numbers.
 */
private val qsRe = Regex("[⟦\\[]{1,2}qs:(\\d+)[|lL｜](\\d+)(?:[|lL｜](free))?[⟧\\]]{1,2}", RegexOption.IGNORE_CASE)
private val qsAnyRe = Regex("[⟦\\[]{1,2}qs:[^⟧\\]]+[⟧\\]]{1,2}", RegexOption.IGNORE_CASE)
private val qmRe = Regex(
    "[⟦\\[]{1,2}qm:\\s*([^|⟧\\]]+?)\\s*(?:\\|\\s*([a-z]+))?\\s*[⟧\\]]{1,2}\\s*\\n?(.*)",
    setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
)
private val qmAnyRe = Regex("[⟦\\[]{1,2}qm:[^⟧\\]]+[⟧\\]]{1,2}", RegexOption.IGNORE_CASE)
private val qmEmojiLineRe = Regex("^\u2699\uFE0F\\s*([^\\n]+?)\\s*\\n+([\\s\\S]*)$")

/** `[qi:need|have|free]` + тело — звёзд не хватило. */
fun parseQubiStarsInsufficient(text: String): QubiStarsInsufficient? {
    // The search is unanchored, so any text before the marker is discarded. Missing groups read as
    // empty strings, so need and have fall back to 0.
    val m = qiRe.find(text.trimStart()) ?: return null
    return QubiStarsInsufficient(
        need = m.groupValues[1].toIntOrNull() ?: 0,
        have = m.groupValues[2].toIntOrNull() ?: 0,
        free = m.groupValues[3].equals("free", ignoreCase = true),
        body = stripAllQubiStarsMarkers(m.groupValues[4]).trim(),
    )
}

/**
 * Убирает все служебные маркеры звёзд/модели — включая битые `[qi:…`.
 */
fun stripAllQubiStarsMarkers(text: String): String {
    var s = text
    // The passes run in this order: closed single-line markers first, then unclosed markers up to
    // the end of the line, then closed markers that span lines.
    s = s.replace(
        Regex("[⟦\\[]{1,2}\\s*q[msi]\\s*:[^⟧\\]\\n]*[⟧\\]]{1,2}", RegexOption.IGNORE_CASE),
        "",
    )
    s = s.replace(Regex("[⟦\\[]{1,2}\\s*q[msi]\\s*:[^\\n⟧\\]]*", RegexOption.IGNORE_CASE), "")
    s = qsAnyRe.replace(s, "")
    s = qiAnyRe.replace(s, "")
    s = qmAnyRe.replace(s, "")
    // This drops every line that starts with the gear emoji, together with the newlines that
    // follow it.
    s = s.replace(Regex("^\u2699\\uFE0F?\\s*[^\\n]*\\n*", RegexOption.MULTILINE), "")
    s = s.replace(Regex("[ \\t]+\\n"), "\n")
    // This collapses longer blank runs to a single blank line. Leading whitespace is kept; only
    // the end is trimmed.
    s = s.replace(Regex("\\n{3,}"), "\n\n")
    return s.trimEnd()
}

fun parseQubiStarsSpend(text: String): QubiStarsSpend? {
    // The last spend marker wins. Digits too large for Int give a cost of 0, which counts as free,
    // and a null balance.
    val m = qsRe.findAll(text).lastOrNull() ?: return null
    val cost = m.groupValues[1].toIntOrNull() ?: 0
    return QubiStarsSpend(
        charged = cost,
        balance = m.groupValues[2].toIntOrNull(),
        free = m.groupValues[3].equals("free", ignoreCase = true) || cost == 0,
        body = stripAllQubiStarsMarkers(text),
    )
}

/**
 * Разбор служебных маркеров модели: `[qm:Имя|status]`, `[qm:Имя]`, `⚙️ emoji` + перевод строки + ответ.
 */
fun parseQubiModelAnnotation(text: String): QubiModelAnnotation? {
    // Three forms are tried in order. A name is accepted only if it is non-blank and at most 64
    // characters; otherwise the next form is tried.
    val trimmed = text.trimStart()
    // This form needs the gear emoji before the marker. For example, "⚙️ [qm:gpt-5|coding]\nHi"
    // gives model "gpt-5", art "coding" and body "Hi".
    Regex("^\u2699\uFE0F\\s*[⟦\\[]{1,2}qm:\\s*([^|⟧\\]]+?)\\s*(?:\\|\\s*([a-z]+))?\\s*[⟧\\]]{1,2}\\s*\\n*([\\s\\S]*)$", RegexOption.IGNORE_CASE)
        .find(trimmed)
        ?.let { m ->
            val name = m.groupValues[1].trim()
            if (name.isNotBlank() && name.length <= 64) {
                val art = m.groupValues[2].trim().lowercase().takeIf { it.isNotBlank() }
                return QubiModelAnnotation(modelId = name, art = art, body = m.groupValues[3].trimStart())
            }
        }
    // The marker may appear anywhere in the text, and any text before it is dropped.
    qmRe.find(trimmed)?.let { m ->
        val name = m.groupValues[1].trim()
        if (name.isNotBlank() && name.length <= 64) {
            val art = m.groupValues[2].trim().lowercase().takeIf { it.isNotBlank() }
            return QubiModelAnnotation(modelId = name, art = art, body = m.groupValues[3].trimStart())
        }
    }
    qmEmojiLineRe.find(trimmed)?.let { m ->
        val name = m.groupValues[1].trim()
        // A name starting with ⟦ is refused, so a broken marker is not taken as a model name.
        if (name.isNotBlank() && name.length <= 64 && !name.startsWith("⟦")) {
            return QubiModelAnnotation(modelId = name, body = m.groupValues[2].trimStart())
        }
    }
    return null
}

/**
 * The match ignores case. A null or unknown key gets the thinking drawable, and video reuses the
 * drawing drawable.
 */
fun qubiArtDrawable(art: String?): Int = when (art?.lowercase()) {
    "coding", "code", "doc" -> R.drawable.qubi_status_coding
    "searching" -> R.drawable.qubi_status_searching
    "drawing" -> R.drawable.qubi_status_drawing
    "study" -> R.drawable.qubi_status_study
    "idle" -> R.drawable.qubi_status_idle
    "max", "maximum" -> R.drawable.qubi_status_max
    "video" -> R.drawable.qubi_status_drawing
    else -> R.drawable.qubi_status_thinking
}

/** Имя модели для бабла + art только по slug. */
fun qubiModelTheme(modelId: String): QubiModelTheme {
    val id = modelId.lowercase()
    // The first match wins, so specific patterns must stay above generic ones: deepseek pro before
    // deepseek, opus and sonnet before claude, gpt-6 before gpt.
    val rules = listOf(
        Regex("mimo") to ("Qubi MiMo" to "быстрый ум"),
        Regex("deepseek.*pro|deepseek-v4-pro") to ("Qubi DeepSeek Pro" to "глубокий Pro"),
        Regex("deepseek") to ("Qubi DeepSeek" to "глубокий поиск"),
        Regex("gemini-3\\.1-pro|gemini.*pro") to ("Qubi Gemini Pro" to "Pro-мульти"),
        Regex("gemini") to ("Qubi Gemini" to "мультимодальный"),
        Regex("claude-opus|opus") to ("Qubi Opus" to "максимум мысли"),
        Regex("claude-sonnet|sonnet") to ("Qubi Sonnet" to "креатив"),
        Regex("claude|haiku") to ("Qubi Claude" to "тонкий стиль"),
        Regex("gpt-6|gpt6") to ("Qubi GPT-6" to "топ"),
        Regex("gpt-5|gpt-4|gpt") to ("Qubi GPT" to "универсальный"),
        Regex("sunburst") to ("Qubi Фото" to "Sunburst"),
        Regex("flare") to ("Qubi Фото" to "Flare"),
        Regex("gpt-image") to ("Qubi Фото" to "Нарисовал"),
        Regex("grok") to ("Qubi Grok" to "острый юмор"),
        Regex("qwen") to ("Qubi Qwen" to "логика и код"),
        Regex("flash") to ("Qubi Flash" to "мгновенно"),
        Regex("pro") to ("Qubi Pro" to "мощный"),
        Regex("image|imagine|dall") to ("Qubi Фото" to "Нарисовал"),
    )
    for ((pat, pair) in rules) {
        if (pat.containsMatchIn(id)) {
            // The art comes from the id rather than from the rule, except that the image rule's
            // pattern forces drawing. For example, "deepseek-v4-pro" gives "Qubi DeepSeek Pro"
            // with searching, "qwen-coder" gives coding, and "dall-e-3" gives drawing.
            val art = when {
                pat.pattern.contains("image") || id.contains("image") || id.contains("imagine") -> "drawing"
                id.contains("code") || id.contains("qwen") -> "coding"
                id.contains("deepseek") || id.contains("search") -> "searching"
                else -> "thinking"
            }
            return QubiModelTheme(label = pair.first, sub = pair.second, art = art)
        }
    }
    // The fallback takes the first two non-blank parts split on dashes and underscores. For
    // example, "llama-3-70b" becomes "Qubi llama 3", cut to 22 characters, and a blank id gives
    // "Qubi AI".
    val short = id.split(Regex("[-_]")).filter { it.isNotBlank() }.take(2).joinToString(" ")
    val name = short.ifBlank { "AI" }
    return QubiModelTheme(label = "Qubi $name".take(22), sub = "нейросеть")
}
