/*
 * Builds the web address that opens QPay inside a chat-embedded page and publishes it with loading
 * and error flags through a StateFlow. The load path asks the API for an SSO ticket, tries to swap
 * it for an app token over a direct HTTP call, and then adds the user's avatar and any pending
 * deep-link query to the address. When a page is already shown and a deep link is waiting, it does
 * not rebuild the address. Instead it bumps tick counters and publishes a JSON payload for the
 * open page. load runs once on creation and again whenever it is called.
 */
package com.wellalix.app.ui.qpay

import com.wellalix.app.data.api.BackendUrl
import android.net.Uri
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.TokenStorage
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@HiltViewModel
class QpayViewModel @Inject constructor(
    private val api: QchatApi,
    private val tokenStorage: TokenStorage,
) : ViewModel() {

    @Volatile
    private var lastSoftRefreshAtMs: Long = 0

    private val _state = MutableStateFlow(QpayUiState())
    val state: StateFlow<QpayUiState> = _state.asStateFlow()
    
    /**
     * Separate client with 20 s connect and 30 s read timeouts, used only by the ticket exchange.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    init { load() }

    /**
     * force skips both shortcuts below and always fetches a new ticket.
     */
    fun load(force: Boolean = false) {
        viewModelScope.launch {
            val hasPending = QpayDeepLink.hasPending()
            val currentEmbed = _state.value.embedUrl
            // An already loaded page only receives the pending deep link instead of being reloaded
            if (!force && hasPending && !currentEmbed.isNullOrBlank() && _state.value.error == null) {
                val dp = QpayDeepLink.consumePayload()
                val payloadJson = JSONObject().apply {
                    put("type", "qpay-deep-link")
                    put("", System.currentTimeMillis())
                    dp.forEach { (k, v) -> put(k, v) }
                }.toString()
                // Both counters go up on every delivery, so collectors can tell each delivery
                // apart.
                _state.value = _state.value.copy(
                    loading = false,
                    softRefreshTick = _state.value.softRefreshTick + 1,
                    deepLinkTick = _state.value.deepLinkTick + 1,
                    deepLinkJson = payloadJson,
                )
                return@launch
            }
            // With no pending deep link and a page that loaded without error, only the loading
            // flag is cleared.
            if (!force && currentEmbed != null && !currentEmbed.isNullOrBlank() && _state.value.error == null) {
                _state.value = _state.value.copy(loading = false)
                return@launch
            }
            // A fresh state drops any previous error, address, ticks and deep-link payload.
            _state.value = QpayUiState(loading = true)
            try {
                val resp = api.qpaySsoTicket()
                val rawBase = resp.embedUrl.trim().ifBlank { "${BackendUrl.base}/qpay/" }
                val baseUrl = (rawBase.substringBefore('?')).let { if (it.endsWith('/')) it else "$it/" }

                val token = exchangeTicketNative(resp.ticket)
                val avatarParam = resolveQchatAvatarParam()
                val peerParam = QpayDeepLink.consumeQuery()
                // Prefers the exchanged app token and falls back to passing the raw ticket when
                // the exchange gave null or blank.
                val url = if (!token.isNullOrBlank()) {
                    "${baseUrl}?embed=qchat&app_token=${Uri.encode(token)}&remember=1$avatarParam$peerParam"
                } else {
                    "${baseUrl}?embed=qchat&qchat_ticket=${Uri.encode(resp.ticket)}&remember=1$avatarParam$peerParam"
                }
                _state.value = QpayUiState(loading = false, embedUrl = url)
            } catch (e: Exception) {
                // Any failure from the ticket request becomes an error state, using a fixed
                // message when the exception has none.
                _state.value = QpayUiState(loading = false, error = e.message ?: "Не удалось открыть QPay")
            }
        }
    }

    /**
     * Emits the known keys in a fixed order, renaming peer to qchat_peer, with a leading "&" so
     * the result can follow existing parameters. For example, {tab=pay, peer=42} gives
     * "&tab=pay&qchat_peer=42", and a map with none of the keys gives "".
     */
    private fun payloadToQuery(m: Map<String, String>): String {
        val p = mutableListOf<String>()
        m["tab"]?.let { p.add("tab=${Uri.encode(it)}") }
        m[""]?.let { p.add("${Uri.encode(it)}") }
        m["amount"]?.let { p.add("amount=${Uri.encode(it)}") }
        m["currency"]?.let { p.add("currency=${Uri.encode(it)}") }
        m["peer"]?.let { p.add("qchat_peer=${Uri.encode(it)}") }
        m["payment"]?.let { p.add("payment=${Uri.encode(it)}") }
        return if (p.isEmpty()) "" else "&" + p.joinToString("&")
    }

    private fun mergeDeepIntoEmbedUrl(embedUrl: String, deepQuery: String): String {
        val pathQIndex = embedUrl.indexOf('?')
        val path = if (pathQIndex >= 0) embedUrl.substring(0, pathQIndex) else embedUrl
        val keptKeys = setOf("tab", "", "amount", "currency", "qchat_peer", "payment", "start", "")
        val queryParts = mutableListOf<String>()
        if (pathQIndex >= 0) {
            val qs = embedUrl.substring(pathQIndex + 1)
            qs.split(*charArrayOf()).forEach { part ->
                val key = part.substringBefore('=')
                // A part survives only if its key is non-blank and not in keptKeys, so the
                // deep-link values appended next take the place of those keys.
                if (key.isNotBlank() && key !in keptKeys) queryParts += part
            }
        }
        deepQuery.removePrefix("&").split(*charArrayOf()).filter { it.isNotBlank() }.forEach { queryParts += it }
        // The result always contains "?", even when no parameters remain.
        return path + "?" + queryParts.joinToString("&")
    }

    // Relative avatar paths are resolved against the chat host
    private suspend fun resolveQchatAvatarParam(): String {
        // Storage failures and a missing user or avatar all end as an empty string, so no avatar
        // parameter is added.
        val raw0 = runCatching { tokenStorage.getCurrentUser().first()?.avatarUrl }
            .getOrNull()?.trim().orEmpty()
        if (raw0.isBlank()) return ""
        // http(s) prefixes match case-insensitively and blob:/data: case-sensitively; anything
        // else counts as relative, e.g. "a/b.png" becomes "<base>/a/b.png".
        val raw = when {
            raw0.startsWith("http://", true) || raw0.startsWith("https://", true) -> raw0
            raw0.startsWith("blob:", false) || raw0.startsWith("data:", false) -> raw0
            else -> if (raw0.startsWith("/")) "${BackendUrl.base}$raw0"
            else "${BackendUrl.base}/$raw0"
        }
        return "&qchat_avatar=" + Uri.encode(raw)
    }

    // Exchanges the SSO ticket for an app token; null on any failure
    private suspend fun exchangeTicketNative(ticket: String): String? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("ticket", ticket)
                .put("remember", true)
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = okhttp3.Request.Builder()
                .url("${BackendUrl.base}/api/qpay/app/auth/qchat")
                .post(body)
                .header("Accept", "application/json")
                .build()
            // use closes the response. A non-2xx status gives null, and a body that is not JSON
            // throws and is caught below as null.
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) null
                else JSONObject(text).optString("access_token").ifBlank {
                    JSONObject(text).optString("accessToken")
                }.ifBlank { null }
            }
        } catch (_: Exception) { null }
    }
}
