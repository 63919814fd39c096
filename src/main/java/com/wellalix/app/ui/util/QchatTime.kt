/*
 * Turns loosely formatted ISO-8601 timestamps into Instants and renders them as Russian chat
 * labels in the device time zone. Every public formatter starts with parseInstant. It tries a
 * strict parse, then a retry with Z appended, then a zone-less local date-time read as UTC, and
 * normalizeFraction adjusts fractional seconds first. When parsing fails, each formatter falls
 * back in its own way: slicing the raw text, returning an empty string or returning a generic
 * phrase.
 */
package com.wellalix.app.ui.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.math.abs

object QchatTime {
    private val timeHm = DateTimeFormatter.ofPattern("HH:mm")
    private val dateRu = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val dateTimeSession = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        // Accepts a space-separated "yyyy-MM-dd HH:mm:ss" by turning every space into the ISO 'T'.
        val s = raw.trim().replace(' ', 'T')
        parseInstantStrict(s)?.let { return it }
        // Only zone-less text gets the two retries, so text ending in Z or carrying an offset
        // returns null when the strict parse failed.
        if (!s.endsWith("Z", ignoreCase = true) && !hasZoneOffset(s)) {
            parseInstantStrict("${s}Z")?.let { return it }
            // No zone given: treat the local date-time as UTC
            runCatching {
                // Covers shapes the Instant parser rejects, such as a time without seconds, which
                // LocalDateTime accepts; any exception here ends in null.
                val ldt = LocalDateTime.parse(normalizeFraction(s.removeSuffix("Z").removeSuffix("z")))
                return ldt.toInstant(ZoneOffset.UTC)
            }
        }
        return null
    }

    fun formatMessageTime(raw: String?): String {
        val instant = parseInstant(raw) ?: return fallbackHmLocal(raw)
        return instant.atZone(ZoneId.systemDefault()).toLocalTime().format(timeHm)
    }

    fun dayKey(raw: String?): String {
        // Yields "yyyy-MM-dd" of the local calendar day, and the fallback takes the same ten
        // leading characters from the raw text.
        val instant = parseInstant(raw) ?: return raw?.take(10).orEmpty()
        return instant.atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }

    fun formatDayLabel(raw: String?): String {
        val instant = parseInstant(raw) ?: return raw?.take(10).orEmpty()
        val zdt = instant.atZone(ZoneId.systemDefault())
        // LocalDate.now() uses the same system default zone as zdt, so the today and yesterday
        // comparisons stay consistent.
        val today = LocalDate.now()
        return when (zdt.toLocalDate()) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> "${zdt.dayOfMonth} ${monthNames.getOrElse(zdt.monthValue) { "" }}"
        }
    }

    fun formatSession(raw: String?): String {
        // Fallback example: "yyyy-MM-ddTHH:mm:ss.SSSZ" loses the T, the Z and the fraction, and is
        // then cut to "yyyy-MM-dd HH:mm".
        val instant = parseInstant(raw) ?: return raw?.replace('T', ' ')?.removeSuffix("Z")?.substringBefore('.')?.take(16).orEmpty()
        return instant.atZone(ZoneId.systemDefault()).format(dateTimeSession)
    }

    fun formatDate(raw: String?): String {
        val instant = parseInstant(raw) ?: return ""
        return instant.atZone(ZoneId.systemDefault()).format(dateRu)
    }

    fun formatLastSeen(raw: String?, online: Boolean = false): String {
        if (online) return "в сети"
        val instant = parseInstant(raw) ?: return "был(а) недавно"
        val now = Instant.now()
        // A timestamp in the future is clamped to 0 minutes and reads as "just now".
        val minutes = Duration.between(instant, now).toMinutes().coerceAtLeast(0)
        return when {
            minutes < 1 -> "был(а) только что"
            minutes < 60 -> "был(а) ${ruCount(minutes, "минуту", "минуты", "минут")} назад"
            minutes < 24 * 60 -> "был(а) ${ruCount(minutes / 60, "час", "часа", "часов")} назад"
            else -> {
                val zdt = instant.atZone(ZoneId.systemDefault())
                val today = LocalDate.now()
                val date = zdt.toLocalDate()
                val hm = zdt.toLocalTime().format(timeHm)
                when {
                    date == today -> "был(а) сегодня в $hm"
                    date == today.minusDays(1) -> "был(а) вчера в $hm"
                    else -> {
                        // Counts whole days between local midnights, so 3 days gives "3 дня", and
                        // 7 or more falls back to day, month and time.
                        val days = Duration.between(date.atStartOfDay(zdt.zone), today.atStartOfDay(zdt.zone)).toDays()
                        if (days in 2..6) {
                            "был(а) ${ruCount(days, "день", "дня", "дней")} назад"
                        } else {
                            "был(а) ${zdt.dayOfMonth} ${monthNames.getOrElse(zdt.monthValue) { "" }} в $hm"
                        }
                    }
                }
            }
        }
    }

    // Russian plural form: 1 минуту, 2 минуты, 5 минут
    fun ruCount(n: Long, one: String, few: String, many: String): String {
        val absN = abs(n)
        val mod10 = (absN % 10).toInt()
        val mod100 = (absN % 100).toInt()
        // Example: 21 gives one, 22 gives few, and 11, 12 and 112 give many because mod100 falls
        // in 11..14; abs only picks the word, while the printed number keeps its sign.
        val word = when {
            mod10 == 1 && mod100 != 11 -> one
            mod10 in 2..4 && (mod100 < 12 || mod100 >= 15) -> few
            else -> many
        }
        return "$n $word"
    }

    fun ruCount(n: Int, one: String, few: String, many: String) = ruCount(n.toLong(), one, few, many)

    /**
     * The blank entry at index 0 lets monthValue 1..12 index the list directly.
     */
    private val monthNames = listOf(
        "", "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    private fun parseInstantStrict(s: String): Instant? =
        try {
            Instant.parse(normalizeFraction(s))
        } catch (_: DateTimeParseException) {
            null
        }

    private fun hasZoneOffset(s: String): Boolean {
        val tIdx = s.indexOf('T')
        if (tIdx < 0) return false
        val tail = s.substring(tIdx + 1)
        if (tail.contains('+')) return true
        // Checks only after 'T' so the date's hyphens are ignored, e.g. the tail "12:30:00-05:00"
        // has '-' at index 8.
        return tail.lastIndexOf('-') > 2
    }

    // Brings fractional seconds to 3..9 digits, or drops an empty fraction
    private fun normalizeFraction(s: String): String {
        val dotIdx = s.indexOf('.')
        if (dotIdx < 0) return s
        var i = dotIdx + 1
        while (i < s.length && s[i].isDigit()) i++
        val digits = s.substring(dotIdx + 1, i)
        val suffix = s.substring(i)
        // Example: ".5Z" becomes ".500Z", twelve digits are cut to nine, and ".Z" loses the dot.
        val frac = when {
            digits.isEmpty() -> ""
            digits.length > 9 -> digits.take(9)
            digits.length in 1..2 -> digits.padEnd(3, '0')
            else -> digits
        }
        return if (frac.isEmpty()) s.substring(0, dotIdx) + suffix else s.substring(0, dotIdx + 1) + frac + suffix
    }

    private fun fallbackHmLocal(raw: String?): String {
        if (raw.isNullOrBlank() || raw.length < 16) return ""
        return try {
            // Reads characters 11..16 as HH:mm of a "yyyy-MM-dd?HH:mm" shape, and the length check
            // above keeps this substring in range.
            val hm = raw.substring(11, 16)
            if (!hm.matches(Regex("""\d{2}:\d{2}"""))) return ""
            // Treats that wall-clock time as UTC with zero seconds, then converts it to the device
            // zone.
            Instant.parse("${raw.take(10)}T${hm}:00Z")
                .atZone(ZoneId.systemDefault())
                .toLocalTime()
                .format(timeHm)
        } catch (_: Exception) {
            ""
        }
    }
}
