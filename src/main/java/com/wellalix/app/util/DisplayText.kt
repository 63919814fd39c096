/*
 * Turns literal escape sequences in stored text into real characters for display. It either keeps
 * the line breaks (multiline) or folds everything into one trimmed line (oneLine).
 */
package com.wellalix.app.util

/** Нормализация текста для отображения. */
object DisplayText {
    fun multiline(text: String): String = unescape(text)

    /** Одна строка для списков. */
    fun oneLine(text: String, maxLen: Int = Int.MAX_VALUE): String {
        // Example: "a\\n  b" unescapes to "a\n  b", splits and trims to "a" and "b", then joins as
        // "a b". CR becomes LF first, so CRLF leaves an empty piece whose extra space is
        // collapsed.
        val s = unescape(text)
            .replace('\r', '\n')
            .split('\n')
            .joinToString(" ") { it.trim() }
            .replace(Regex(" {2,}"), " ")
            .trim()
        // trimEnd drops a space that the cut may leave at the end.
        return if (maxLen != Int.MAX_VALUE && s.length > maxLen) s.take(maxLen).trimEnd() else s
    }

    /** Преобразует \\n, \\r, \\t, \\\\ в реальные переводы строк / таб / обратную косую. */
    fun unescape(text: String): String {
        if (text.isEmpty()) return text
        if (!text.contains('\\')) return text
        // These fast paths return the input itself when nothing needs unescaping.
        if (!text.contains("\\n") && !text.contains("\\r") && !text.contains("\\t") && !text.contains("\\\\")) {
            return text
        }
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Scanning runs left to right, so in "\\\\n" the pair becomes one backslash and the n
            // stays literal. Unknown escapes and a trailing lone backslash are copied unchanged.
            if (c == '\\' && i + 1 < text.length) {
                when (text[i + 1]) {
                    'n' -> { sb.append('\n'); i += 2; continue }
                    'r' -> { sb.append('\r'); i += 2; continue }
                    't' -> { sb.append('\t'); i += 2; continue }
                    '\\' -> { sb.append('\\'); i += 2; continue }
                }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }
}
