/*
 * Converts QPay chat message bodies between JSON text and QpayCardInfo. parse accepts only objects
 * whose kind is request, receipt or pay. preview turns a parsed card into a short label, using
 * formatAmount for the sum. buildRequestBody and buildCheckBody write the USDT amount under both
 * key spellings, which parse reads back in order. withStatus rewrites the status of an existing
 * body.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.api.BackendUrl
import java.util.Locale
import org.json.JSONObject

object QpayMessageParser {
    /**
     * A getter rather than a constant, so it is evaluated on each access and follows the current
     * BackendUrl.base.
     */
    val HERO_CDN get() = "${BackendUrl.base}/app/assets/hero-wallet.jpg"
    const val HERO_ASSET = "file:///android_asset/qpay-hero-wallet.jpg"

    fun parse(body: String?): QpayCardInfo? {
        val raw = body?.trim().orEmpty()
        // A null body or plain text returns null here before any JSON parsing, once the body is
        // trimmed.
        if (!raw.startsWith("{")) return null
        return runCatching {
            val o = JSONObject(raw)
            val kind = o.optString("kind")
            // This return leaves parse directly with null; malformed JSON instead throws inside
            // runCatching, and getOrNull also yields null.
            if (kind.isBlank() || kind !in setOf("request", "receipt", "pay")) return null
            // qrc falls back to code, then payment. amountUsdt uses the camel-case key only when
            // it is positive, else amount_usdt, so {"amountUsdt":0,"amount_usdt":5} gives 5.0.
            QpayCardInfo(
                kind = kind,
                amount = o.optDouble("amount", 0.0),
                currency = o.optString("currency", "RUB").ifBlank { "RUB" }.uppercase(Locale.ROOT),
                note = o.optString("note"),
                qrc = o.optString("qrc").ifBlank { o.optString("code") }.ifBlank { o.optString("payment") },
                title = o.optString("title"),
                status = o.optString("status").lowercase(Locale.ROOT),
                amountUsdt = o.optDouble("amountUsdt", 0.0).takeIf { it > 0 } ?: o.optDouble("amount_usdt", 0.0)
            )
        }.getOrNull()
    }

    fun preview(body: String?): String {
        // A body that fails to parse shows just the label QPay.
        val card = parse(body) ?: return "QPay"
        val amt = formatAmount(card.amount, card.currency)
        // Status is checked before kind, so a claimed request gets the claimed label rather than
        // the request label.
        return when {
            card.status == "claimed" -> "Получено $amt"
            card.status == "paid" -> "Оплачено $amt"
            card.status == "cancelled" -> "Отменён $amt"
            card.kind == "request" -> "Запрос $amt"
            card.kind == "receipt" -> "Чек $amt"
            else -> "Оплата $amt"
        }
    }

    /**
     * The note is cut to 200 characters, and each new request starts with status active.
     */
    fun buildRequestBody(amount: Double, currency: String, note: String = "", amountUsdt: Double = 0.0): String =
        JSONObject()
            .put("v", 1)
            .put("kind", "request")
            .put("amount", amount)
            .put("currency", currency.uppercase(Locale.ROOT))
            .put("note", note.take(200))
            .put("status", "active")
            .put("amountUsdt", amountUsdt)
            .put("amount_usdt", amountUsdt)
            .toString()

    /**
     * The code is written under both qrc and code, matching the first two keys parse tries.
     */
    fun buildCheckBody(amount: Double, currency: String, note: String = "", code: String, status: String = "active", amountUsdt: Double = 0.0): String =
        JSONObject()
            .put("v", 1)
            .put("kind", "receipt")
            .put("amount", amount)
            .put("currency", currency.uppercase(Locale.ROOT))
            .put("note", note.take(200))
            .put("title", "Чек QPay")
            .put("qrc", code)
            .put("code", code)
            .put("status", status)
            .put("amountUsdt", amountUsdt)
            .put("amount_usdt", amountUsdt)
            .toString()

    fun withStatus(body: String, status: String): String = runCatching {
        // If the body is not valid JSON, it is returned unchanged instead of throwing.
        JSONObject(body).put("status", status).toString()
    }.getOrDefault(body)

    fun formatAmount(amount: Double, currency: String): String {
        val cur = currency.uppercase(Locale.ROOT)
        // USDT prints the raw Double, for example 12.5 USDT. Any other currency rounds to whole
        // units with ₽, so 1234567.6 becomes 1 234 568 ₽ when the default locale groups digits
        // with commas.
        return if (cur == "USDT") {
            "$amount USDT"
        } else {
            "%,.0f ₽".format(amount).replace(',', ' ')
        }
    }
}
