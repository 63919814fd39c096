/*
 * Turns a chat message body into a StarsGiftCardInfo and builds a one-line preview from it. parse
 * tries three steps in order: a JSON object payload, then the full gift-sentence regex, then a
 * loose fallback that needs only a gift marker and a number before ★. preview calls parse and
 * shows a generic gift label when parse returns null.
 */
package com.wellalix.app.ui.chat

import org.json.JSONObject

object StarsGiftMessageParser {
    private val textRe = Regex(
        """🎁\s*(.+?)\s*подарил\(а\)\s+вам\s+(\d+)\s*★""",
    )

    fun parse(body: String?): StarsGiftCardInfo? {
        if (body.isNullOrBlank()) return null
        val trimmed = body.trim()
        if (trimmed.contains(Regex("[⟦\\[]{1,2}\\s*q[ims]\\s*:", RegexOption.IGNORE_CASE))) return null
        if (trimmed.contains("Не хватает зв", ignoreCase = true)) return null

        if (trimmed.startsWith("{")) {
            // A JSON error, an unsupported kind or a non-positive amount all leave runCatching
            // without returning, so the body falls through to the text patterns.
            runCatching {
                val o = JSONObject(trimmed)
                var kind = (o.optString("kind").ifBlank { "gift" })
                val isReg = kind.equals("registration", true) || kind.equals("registration_bonus", true)
                if (kind != "gift" && !isReg) return@runCatching
                val amount = o.optInt("amount", 0)
                if (amount <= 0) return@runCatching
                val fromName = o.optString("fromName").ifBlank { if (isReg) "Qchat" else "Друг" }
                val fromUserId = o.optLong("fromUserId", 0L)
                val toName = o.optString("toName")
                val toUserId = o.optLong("toUserId", 0L)
                // Both registration spellings become "registration", so isRegistrationBonus is
                // true for the result.
                if (isReg) kind = "registration"
                return StarsGiftCardInfo(
                    amount = amount,
                    fromName = fromName,
                    fromUserId = fromUserId,
                    toName = toName,
                    toUserId = toUserId,
                    kind = kind,
                    title = o.optString("title"),
                    subtitle = o.optString("subtitle"),
                    giftKey = o.optString("giftKey").ifBlank { if (isReg) "star" else "" },
                )
            }
        }

        // Example: "🎁 X подарил(а) вам 50 ★" gives fromName "X" and amount 50, because the lazy
        // group stops at the first подарил(а).
        textRe.find(trimmed)?.let { m ->
            val amount = m.groupValues[2].toIntOrNull() ?: 0
            val who = m.groupValues[1].trim()
            return StarsGiftCardInfo(amount = amount, fromName = who)
        }

        if (trimmed.contains("🎁") || trimmed.contains("подарил", ignoreCase = true)) {
            val amount = Regex("""(\d+)\s*★""").find(trimmed)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
            // If the number is missing or zero, this check fails and the body is not treated as a
            // gift.
            if (amount > 0) return StarsGiftCardInfo(amount = amount, fromName = "Друг")
        }
        return null
    }

    fun preview(body: String?, isMine: Boolean = false): String {
        // Every branch returns the same label, so a body that cannot be parsed always previews as
        // a generic gift.
        val g = parse(body) ?: return when {
            body.isNullOrBlank() -> "🎁 Подарок ★"
            body.contains('★') -> "🎁 Подарок ★"
            body.contains("\"kind\":\"gift\"") || body.contains("registration") -> "🎁 Подарок ★"
            else -> "🎁 Подарок ★"
        }
        if (g.isRegistrationBonus) return "⭐ Бонус за регистрацию · +${g.amount}★"
        return if (isMine) {
            val who = g.toName.trim().ifBlank { "другу" }
            "🎁 Вы подарили ${g.amount}★ · $who"
        } else {
            "🎁 ${g.fromName} подарил(а) вам ${g.amount}★"
        }
    }
}
