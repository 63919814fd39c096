package com.wellalix.app.ui.qpay

import com.wellalix.app.data.api.BackendUrl
import android.content.Context
import com.wellalix.app.data.api.QchatApi
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент QPay: создание, активация и отмена чеков, обновление баланса.
 * Bearer-токен получается обменом SSO-тикета и кешируется.
 */
object QpayWalletClient {

    /**
     * Holds the last bearer token from a ticket exchange and stays null until the first exchange
     * succeeds. It is read and written only inside ensureToken under the mutex.
     */
    @Volatile
    private var cachedToken: String? = null

    /**
     * Wall-clock time in milliseconds when cachedToken was stored. Starting at 0 makes the first
     * age huge, so the first call always exchanges a ticket.
     */
    @Volatile
    private var tokenAtMs: Long = 0L

    /**
     * One client serves every request, the ticket exchange included, with a 20 s connect and 30 s
     * read timeout.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Serializes ensureToken so that concurrent callers with an expired token trigger a single
     * exchange. Callers that were waiting then find the fresh token in the cache.
     */
    private val mutex = Mutex()

    /**
     * Result of create, activate and cancel calls. raw is the JSON object the other fields were
     * read from, either the nested "check" object or the whole response.
     */
    data class CheckResult(
        val code: String,
        val amount: Double,
        val currency: String,
        val amountUsdt: Double = 0.0,
        val amountRub: Double = 0.0,
        val comment: String = "",
        val raw: JSONObject = JSONObject(),
    )

    /**
     * Always sends the amount under "amount_usdt", and "amount_currency" tells the server which
     * unit it is in. The check is single-use, has no pin and expires after 72 hours, and the
     * comment is cut to 200 characters.
     */
    suspend fun createCheck(
        api: QchatApi,
        amount: Double,
        currency: String,
        comment: String = "",
    ): Result<CheckResult> = withContext(Dispatchers.IO) {
        runCatching {
            val token = ensureToken(api)
            // Any currency other than USDT, compared case-insensitively, is sent as rub, so "eur"
            // becomes "rub".
            val curType = if (currency.uppercase(Locale.ROOT) == "USDT") "usdt" else "rub"
            val json = JSONObject()
                .put("check_type", "single")
                .put("amount_usdt", amount)
                .put("amount_currency", curType)
                .put("max_activations", 1)
                .put("comment", comment.take(200))
                .put("pin", JSONObject.NULL)
                .put("ttl_hours", 72)
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("${BackendUrl.base}/api/qpay/checks/create")
                .post(body)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the error path can still
                // fall back to a message with the status code.
                val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    val detail = parsed.opt("detail")
                    // detail may be a plain string or an array of objects. For an array, only the
                    // first element's "msg" is used.
                    val msg = when (detail) {
                        is String -> detail
                        is JSONArray -> detail.optJSONObject(0)?.optString("msg").orEmpty()
                        else -> parsed.optString("message")
                    }
                    throw IllegalStateException(msg.ifBlank { "Не удалось создать чек (${response.code})" })
                }
                // Accepts a response that wraps the check in "check" as well as a flat one.
                val check = parsed.optJSONObject("check") ?: parsed
                val code = check.optString("code")
                if (code.isBlank()) throw IllegalStateException("Чек создан без кода")
                var d = amount
                // For rub, the amount prefers a positive amount_rub_display, then a positive
                // amount_rub, and otherwise keeps the requested amount. For example, a request for
                // 500 rub answered with amount_rub_display 0 and amount_rub 499.5 yields amount
                // 499.5.
                if (curType == "rub" && check.optDouble("amount_rub_display", 0.0) > 0.0) {
                    d = check.optDouble("amount_rub_display", d)
                } else if (curType == "rub" && check.optDouble("amount_rub", 0.0) > 0.0) {
                    d = check.optDouble("amount_rub", d)
                }
                CheckResult(
                    code = code,
                    amount = d,
                    currency = currency.uppercase(Locale.ROOT),
                    amountUsdt = check.optDouble("amount_usdt", 0.0),
                    amountRub = check.optDouble("amount_rub_display", 0.0).takeIf { it > 0 }
                        ?: check.optDouble("amount_rub", 0.0),
                    comment = check.optString("comment").ifBlank { comment },
                    raw = check,
                )
            }
        }
    }

    /**
     * A null or blank pin is sent as JSON null. The code is URL-encoded before it is placed in the
     * path.
     */
    suspend fun activateCheck(
        api: QchatApi,
        code: String,
        pin: String? = null,
    ): Result<CheckResult> = withContext(Dispatchers.IO) {
        runCatching {
            val token = ensureToken(api)
            val json = JSONObject()
                .put("pin", if (pin.isNullOrBlank()) JSONObject.NULL else pin)
            val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("${BackendUrl.base}/api/qpay/checks/${java.net.URLEncoder.encode(code, "UTF-8")}/activate")
                .post(body)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    val detail = parsed.opt("detail")
                    // Unlike createCheck, only a string detail is used here. An array detail falls
                    // through to "message" and then to the status-code text.
                    val msg = (detail as? String) ?: parsed.optString("message")
                    throw IllegalStateException(msg.ifBlank { "Не удалось активировать чек (${response.code})" })
                }
                val check = parsed.optJSONObject("check") ?: parsed
                // A top-level amount_usdt wins over the nested check's value. The result is always
                // reported in USDT.
                val amountUsdt = parsed.optDouble("amount_usdt", check.optDouble("amount_usdt", 0.0))
                CheckResult(
                    code = code,
                    amount = amountUsdt,
                    currency = "USDT",
                    amountUsdt = amountUsdt,
                    amountRub = check.optDouble("amount_rub_display", 0.0),
                    comment = check.optString("comment"),
                    raw = check,
                )
            }
        }
    }

    /**
     * Sends an empty JSON object and reports the check's amount_usdt as a USDT amount. The error
     * handling matches activateCheck.
     */
    suspend fun cancelCheck(api: QchatApi, code: String): Result<CheckResult> =
        withContext(Dispatchers.IO) {
            runCatching {
            val token = ensureToken(api)
            val body = "{}".toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("${BackendUrl.base}/api/qpay/checks/${java.net.URLEncoder.encode(code, "UTF-8")}/cancel")
                .post(body)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    val detail = parsed.opt("detail")
                    val msg = (detail as? String) ?: parsed.optString("message")
                    throw IllegalStateException(msg.ifBlank { "Не удалось отменить чек (${response.code})" })
                }
                val check = parsed.optJSONObject("check") ?: parsed
                CheckResult(
                    code = code,
                    amount = check.optDouble("amount_usdt", 0.0),
                    currency = "USDT",
                    amountUsdt = check.optDouble("amount_usdt", 0.0),
                    amountRub = check.optDouble("amount_rub_display", 0.0).takeIf { it > 0 }
                        ?: check.optDouble("amount_rub", 0.0),
                    comment = check.optString("comment"),
                    raw = check,
                )
            }
        }
    }

    /**
     * Does not use the cached token; it fetches a fresh SSO ticket for the balance store every
     * time. Any exception from the ticket call or the store gives false. It runs on the caller's
     * dispatcher, not IO.
     */
    suspend fun refreshBalance(api: QchatApi, context: Context): Boolean =
        runCatching {
            val ticket = api.qpaySsoTicket().ticket
            QpayBalanceStore.refreshFromSsoTicket(ticket, context)
        }.getOrElse { false }

    // Токен живёт в кеше 25 минут, затем обменивается новый SSO-тикет.
    private suspend fun ensureToken(api: QchatApi): String = mutex.withLock {
        // If the system clock is moved back, age becomes negative.
        val age = System.currentTimeMillis() - tokenAtMs
        // The token is reused only when age is in [0, 1_500_000). A negative age, or 1_500_000 ms
        // or more, forces a new exchange.
        cachedToken?.takeIf { age in 0L until 1_500_000L }?.let { return@withLock it }
        val ticket = api.qpaySsoTicket().ticket
        // A failed exchange becomes an IllegalStateException, which the callers' runCatching
        // returns as a failed Result.
        val token = exchangeTicket(ticket) ?: error("QPay SSO не удался")
        cachedToken = token
        // The timestamp is taken after the exchange finishes, so the 25 minutes count from when
        // the token was received.
        tokenAtMs = System.currentTimeMillis()
        token
    }

    /**
     * Posts the ticket with no Authorization header. Returns null for a non-2xx status or a blank
     * token. A 2xx body that is not JSON throws instead, and ensureToken passes that exception on.
     */
    private fun exchangeTicket(ticket: String): String? {
        val body = JSONObject().put("ticket", ticket).put("remember", true).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("${BackendUrl.base}/api/qpay/app/auth/qchat")
            .post(body)
            .header("Accept", "application/json")
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) return null
            val json = JSONObject(text)
            // Accepts the token under either the snake_case key or the camelCase key.
            val token = json.optString("access_token").ifBlank { json.optString("accessToken") }
            return token.takeIf { it.isNotBlank() }
        }
    }
}
