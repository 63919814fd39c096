/*
 * Keeps one in-memory QPAY balance as a StateFlow, fed from three sources: a cached snapshot in
 * SharedPreferences through hydrate, any JSON payload handed to applyJson, and a network refresh
 * that trades an SSO ticket for an access token and then reads the dashboard. Every source ends in
 * applyJson, which accepts camelCase or snake_case fields, publishes a QpayBalance and, when given
 * a context, writes it back in camelCase for the next hydrate. hydrate only fills an empty flow,
 * so the cache never replaces a value already loaded.
 */
package com.wellalix.app.ui.qpay

import com.wellalix.app.data.api.BackendUrl
import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Единый источник баланса QPAY для QChat.
 *
 * Сам ходит на QPAY (auth/qchat + dashboard) — не зависит от того, открыт ли
 * встроенный WebView с кошельком.
 */
object QpayBalanceStore {
    /**
     * Preferences file and key that hold the last balance snapshot, in the camelCase form that
     * applyJson writes.
     */
    private const val PREFS = "qchat_qpay_balance"
    private const val KEY = "v1"

    /**
     * Stays null until hydrate or applyJson stores a value.
     */
    private val _balance = MutableStateFlow<QpayBalance?>(null)
    val balance: StateFlow<QpayBalance?> = _balance.asStateFlow()

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun hydrate(context: Context) {
        if (_balance.value != null) return
        // runCatching swallows a parse error from a corrupt snapshot, which leaves the flow null.
        runCatching {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
            // persist = false, so reading the cache does not write the same snapshot back.
            if (!raw.isNullOrBlank()) applyJson(raw, null, persist = false)
        }
    }

    /**
     * Принимает узкий payload ({balanceUsdt,...}) и полный dashboard
     * ({balance_usdt, rate_usdt_rub, ...}).
     */
    fun applyJson(raw: String, context: Context? = null, persist: Boolean = true) {
        // Malformed JSON throws here; hydrate and refreshFromSsoTicket catch it, but other callers
        // get the exception.
        val j = JSONObject(raw)
        val looksLikeBalance = j.optString("type") == "qpay-balance" ||
            j.has("balance_usdt") || j.has("balance_rub") ||
            j.has("balanceUsdt") || j.has("balanceRub")
        // A payload with none of these markers is ignored and the previous balance stays
        // published.
        if (!looksLikeBalance) return

        // When both spellings are present, the camelCase key wins; a missing balance or rate
        // becomes 0.0.
        val balanceUsdt = when {
            j.has("balanceUsdt") -> j.optDouble("balanceUsdt", 0.0)
            else -> j.optDouble("balance_usdt", 0.0)
        }
        val rateUsdtRub = when {
            j.has("rateUsdtRub") -> j.optDouble("rateUsdtRub", 0.0)
            else -> j.optDouble("rate_usdt_rub", 0.0)
        }
        val rubExplicit = when {
            j.has("balanceRub") -> j.optDouble("balanceRub", Double.NaN)
            j.has("balance_rub") -> j.optDouble("balance_rub", Double.NaN)
            else -> Double.NaN
        }
        // An explicit non-negative rouble amount is used as is; otherwise it is derived, e.g.
        // balanceUsdt 10 and rate 95 with no balanceRub give 950.0, and a balance_rub of -1 also
        // falls through to that path.
        val balanceRub = when {
            !rubExplicit.isNaN() && rubExplicit >= 0.0 -> rubExplicit
            rateUsdtRub > 0.0 -> balanceUsdt * rateUsdtRub
            else -> 0.0
        }
        val value = QpayBalance(
            balanceUsdt = balanceUsdt,
            balanceRub = balanceRub,
            rateUsdtRub = rateUsdtRub,
            ts = j.optLong("ts", System.currentTimeMillis()),
            loaded = true,
        )
        _balance.value = value

        // Saved only when persist is true and a context is given.
        if (persist && context != null) {
            val payload = JSONObject()
                .put("type", "qpay-balance")
                .put("balanceUsdt", value.balanceUsdt)
                .put("balanceRub", value.balanceRub)
                .put("rateUsdtRub", value.rateUsdtRub)
                .put("ts", value.ts)
                .put("loaded", true)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, payload.toString()).apply()
        }
    }

    /**
     * Обменивает SSO-ticket на access_token и
     * читает /api/qpay/dashboard напрямую — без WebView.
     */
    suspend fun refreshFromSsoTicket(ticket: String, context: Context): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Both requests run on the IO dispatcher; a null from either step ends the call
                // with false and leaves the flow unchanged.
                val accessToken = exchangeTicket(ticket) ?: return@withContext false
                val dash = fetchDashboard(accessToken) ?: return@withContext false
                // applyJson runs on the main dispatcher, so the flow update and the preferences
                // edit happen there; true is returned only after that finishes.
                withContext(Dispatchers.Main) { applyJson(dash.toString(), context, persist = true) }
                true
            } catch (_: Exception) {
                false
            }
        }

    private fun exchangeTicket(ticket: String): String? {
        val body = JSONObject().put("ticket", ticket).put("remember", true)
            .toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("${BackendUrl.base}/api/qpay/app/auth/qchat")
            .post(body)
            .header("Accept", "application/json")
            .build()
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The body is read before the status check, and `use` closes the response on every
            // path.
            if (!response.isSuccessful) return null
            val j = JSONObject(raw)
            // Prefers access_token, falls back to accessToken, and turns a blank result into null.
            return j.optString("access_token").ifBlank { j.optString("accessToken") }
                .ifBlank { null }
        }
    }

    private fun fetchDashboard(accessToken: String): JSONObject? {
        val request = Request.Builder()
            .url("${BackendUrl.base}/api/qpay/dashboard?_=${System.currentTimeMillis()}")
            .get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .build()
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) return null
            return JSONObject(raw)
        }
    }
}
