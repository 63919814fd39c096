package com.wellalix.app.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Inline text formatting -------------------------------------------------
 *
 * This object is the only place that knows the markers. Callers use
 * [strip] / [appendFormatted] and never parse markup themselves.
 *
 * Wire grammar:
 *   **bold**   __italic__   ||spoiler||   > quote (prefix, to end of line)
 * Markers nest: `**||x||**`. Quotes only open at line start.
 */
object TextFormat {
    /**
     * Spoiler is tried before bold and italic at each position. Each body needs at least one
     * character, so exactly one group is non-empty per match, and a span may cross newlines.
     */
    private val INLINE_RE = Regex("""\|\|([\s\S]+?)\|\||\*\*([\s\S]+?)\*\*|__([\s\S]+?)__""")
    /**
     * Group 1 keeps the preceding newline on replace, so only the "> " is dropped.
     */
    private val QUOTE_LINE_RE = Regex("""(^|\n)> """)

    /** True when [text] carries any formatting the renderer would alter. */
    fun hasMarkers(text: String): Boolean =
        text.isNotEmpty() && (INLINE_RE.containsMatchIn(text) || QUOTE_LINE_RE.containsMatchIn(text))

    /**
     * Markerless plain form, also used for wire-length accounting.
     */
    fun strip(text: String): String {
        var t = text.replace("\r\n", "\n")
        // Nesting needs a few passes: **||x||** peels outside in.
        repeat(10) {
            // Each pass drops quote prefixes, then peels only the outermost marker pair of each
            // span, and inner pairs wait for the next pass. Nesting deeper than ten layers keeps
            // its inner markers.
            val next = QUOTE_LINE_RE.replace(t, "$1")
                .replace(INLINE_RE) { m -> m.groupValues[1].ifEmpty { m.groupValues[2].ifEmpty { m.groupValues[3] } } }
            if (next == t) return@repeat
            t = next
        }
        // The last pass can expose a quote by peeling, as "**> a**" becomes "> a", and this strips
        // that prefix.
        t = QUOTE_LINE_RE.replace(t, "$1")
        // Runs of two or more whitespace characters, newlines included, become one space, so
        // "a\n\nb" counts as 3 plain characters. A single newline stays.
        return t.replace(Regex("""\s{2,}"""), " ").trim()
    }

    // --- wire normalization ---------------------------------------------

    /**
     * Canonicalize composed text before it reaches the wire: move a leading
     * `> ` out of any formatting markers wrapping it, so format-of-a-quote
     * and quote-of-a-format converge to one form.
     */
    fun normalize(text: String): String {
        // In the patterns below, the trailing (.*) runs to the end of the quote's line only, so
        // the rest of that line is rewrapped in the quote's marker and later lines stay as they
        // are. For example, "**> hi** there" becomes "> hi\n**there**". The combined bold-italic
        // form is handled first.
        val t = text.replace("\r\n", "\n")
        // **> quote** body   ->   > quote(newline)**body**
        // **> quote**        ->   > quote
        var u = t.replace(Regex("""^\*\*__> ([\s\S]*?)__\*\*([ \t]*)(.*)$""", RegexOption.MULTILINE)) { m ->
            val q = m.groupValues[1]; val rest = m.groupValues[3].trim(); val hasRest = rest.isNotEmpty()
            "> " + q + (if (hasRest) "\n**" + rest + "**" else "")
        }
        u = u.replace(Regex("""^\*\*> ([\s\S]*?)\*\*([ \t]*)(.*)$""", RegexOption.MULTILINE)) { m ->
            val q = m.groupValues[1]; val rest = m.groupValues[3].trim(); val hasRest = rest.isNotEmpty()
            "> " + q + (if (hasRest) "\n**" + rest + "**" else "")
        }
        u = u.replace(Regex("""^__> ([\s\S]*?)__([ \t]*)(.*)$""", RegexOption.MULTILINE)) { m ->
            val q = m.groupValues[1]; val rest = m.groupValues[3].trim(); val hasRest = rest.isNotEmpty()
            "> " + q + (if (hasRest) "\n__" + rest + "__" else "")
        }
        return u
    }

    enum class Kind { BOLD, ITALIC, SPOILER, QUOTE }

    /**
     * Wrap/toggle markers around [start, end) in [text]. Returns `null` when
     * there is no valid selection (caret). Quote toggles line prefixes instead.
     */
    fun wrapSelection(text: String, start: Int, end: Int, kind: Kind): String? {
        // A caret, reversed bounds or out-of-range bounds give null rather than an edit.
        if (start < 0 || end > text.length || end <= start) return null
        val sel = text.substring(start, end)
        val replacement = when (kind) {
            Kind.BOLD -> unwrapOrWrap(sel, "**", "**")
            Kind.ITALIC -> unwrapOrWrap(sel, "__", "__")
            Kind.SPOILER -> unwrapOrWrap(sel, "||", "||")
            Kind.QUOTE -> {
                val lines = sel.replace("\r\n", "\n").split("\n")
                // Lines are unquoted only when every non-blank line already has "> ". Otherwise
                // each non-blank line gets one, so "> a" and "b" become "> > a" and "> b".
                if (lines.all { it.isBlank() || it.startsWith("> ") }) {
                    lines.joinToString("\n") { if (it.startsWith("> ")) it.drop(2) else it }
                } else {
                    lines.joinToString("\n") { if (it.isBlank()) it else "> $it" }
                }
            }
        }
        return text.substring(0, start) + replacement + text.substring(end)
    }

    /**
     * This unwraps only when the selection includes both markers and something between them, so
     * "****" is wrapped again to "********".
     */
    private fun unwrapOrWrap(t: String, open: String, close: String): String =
        if (t.startsWith(open) && t.endsWith(close) && t.length > open.length + close.length) {
            t.substring(open.length, t.length - close.length)
        } else {
            "$open$t$close"
        }

    /**
     * Append [text] into [out] with markers rendered. Emits spoiler regions
     * as string annotations (tag "SPOILER") for tap handling.
     *
     * @param onPlain appends an unformatted run with whatever style the
     *   caller wants.
     * @param spoilerBg background for an obscured spoiler.
     * @param spoilerOpen annotation ids (tag "SPOILER") the user revealed;
     *   revealed spoilers render like ordinary text.
     * @param compactQuote one-line form: quote lines joined with spaces and
     *   prefixed by a glyph.
     * @param quoteAccent text color for the compact quote form.
     */
    fun appendFormatted(
        out: AnnotatedString.Builder,
        text: String,
        onPlain: (AnnotatedString.Builder, String) -> Unit,
        spoilerBg: Color = Color.White.copy(alpha = 0.18f),
        spoilerOpen: Set<String> = emptySet(),
        compactQuote: Boolean = false,
        quoteAccent: Color = Color(0xFF5B8CFF),
    ) {
        val wire = normalize(text) // canonicalizes even callers that skip the composer
        if (wire.isEmpty()) return
        val lines = wire.replace("\r\n", "\n").split("\n")
        var i = 0
        while (i < lines.size) {
            // Consecutive "> " lines form one quote block, which ends at the first unquoted line.
            if (lines[i].startsWith("> ")) {
                val quote = ArrayList<String>()
                while (i < lines.size && lines[i].startsWith("> ")) {
                    quote.add(lines[i].removePrefix("> "))
                    i++
                }
                val body = quote.joinToString(if (compactQuote) " " else "\n")
                if (compactQuote) {
                    out.pushStyle(SpanStyle(color = quoteAccent.copy(alpha = 0.95f), fontWeight = FontWeight.Medium))
                    out.append("❝ ")
                    appendInline(out, body, onPlain, spoilerBg, spoilerOpen)
                    out.pop()
                } else {
                    out.pushStyle(SpanStyle(background = Color.White.copy(alpha = 0.08f)))
                    out.pushStringAnnotation("QUOTE", "1")
                    appendInline(out, body, onPlain, spoilerBg, spoilerOpen)
                    out.pop()
                    out.pop()
                }
                // A separator goes only between blocks, restoring the newline that split removed,
                // and none trails the last block.
                if (i < lines.size) out.append(if (compactQuote) " " else "\n")
            } else {
                val plain = ArrayList<String>()
                while (i < lines.size && !lines[i].startsWith("> ")) {
                    plain.add(lines[i])
                    i++
                }
                appendInline(out, plain.joinToString("\n"), onPlain, spoilerBg, spoilerOpen)
                if (i < lines.size) out.append(if (compactQuote) " " else "\n")
            }
        }
    }

    private fun appendInline(
        out: AnnotatedString.Builder,
        text: String,
        onPlain: (AnnotatedString.Builder, String) -> Unit,
        spoilerBg: Color,
        spoilerOpen: Set<String>,
    ) {
        if (text.isEmpty()) return
        var last = 0
        for (m in INLINE_RE.findAll(text)) {
            val r = m.range
            if (r.first > last) onPlain(out, text.substring(last, r.first))
            when {
                m.groupValues[1].isNotEmpty() -> {
                    val inner = m.groupValues[1]
                    // The offset is relative to the string passed into this call. For example,
                    // "||x||" at its start gives "sp:0:" plus the hash of "x", and keys stay the
                    // same while the text is unchanged.
                    val key = "sp:${r.first}:${inner.hashCode()}"
                    val open = key in spoilerOpen
                    // The annotation is pushed whether revealed or hidden, so a tap finds the
                    // spoiler either way.
                    out.pushStringAnnotation("SPOILER", key)
                    if (open) {
                        // Revealed: render the content normally.
                        appendInline(out, inner, onPlain, spoilerBg, spoilerOpen)
                    } else {
                        // Hidden: transparent text over the spoiler background.
                        out.pushStyle(SpanStyle(color = Color.Transparent, background = spoilerBg))
                        // Nested bold or italic inside keeps the transparent color, since those
                        // styles set no color.
                        appendInline(out, inner, onPlain, spoilerBg, spoilerOpen)
                        out.pop()
                    }
                    out.pop()
                }
                m.groupValues[2].isNotEmpty() -> {
                    // pop(pushed) unwinds to this style's index, so the builder stays balanced
                    // even if onPlain throws.
                    val pushed = out.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    try { appendInline(out, m.groupValues[2], onPlain, spoilerBg, spoilerOpen) } finally { out.pop(pushed) }
                }
                m.groupValues[3].isNotEmpty() -> {
                    val pushed = out.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    try { appendInline(out, m.groupValues[3], onPlain, spoilerBg, spoilerOpen) } finally { out.pop(pushed) }
                }
            }
            // range.last is inclusive.
            last = r.last + 1
        }
        if (last < text.length) onPlain(out, text.substring(last))
    }

    /**
     * Wire-length accounting for the composer. Counts plain characters and,
     * when over [maxPlain], cuts the raw wire so its plain form leaves room
     * for a trailing ellipsis.
     */
    fun truncateWire(text: String, maxPlain: Int): String {
        val t = normalize(text)
        if (strip(t).length <= maxPlain) return t
        // Binary search on raw length for the longest prefix that fits.
        var lo = 0; var hi = t.length
        while (lo < hi) {
            // The upper midpoint makes lo = mid always advance, so the loop ends, and ushr keeps
            // the sum from going negative.
            val mid = (lo + hi + 1) ushr 1
            val cand = t.substring(0, mid)
            // One plain character is kept free for the ellipsis: maxPlain 5 on "hello world" keeps
            // "hell", giving "hell…".
            if (strip(cand).length <= maxPlain - 1) lo = mid else hi = mid - 1
        }
        // At least one raw character is kept even when nothing fits, so with maxPlain of 1 or less
        // the result is longer than maxPlain.
        return t.substring(0, lo.coerceAtLeast(1)) + "…"
    }
}
