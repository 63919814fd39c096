/*
 * Holds pending QPAY tab parameters in volatile singleton fields between the code that receives a
 * link and the code that opens the wallet. set replaces all parameters at once, and consumePayload
 * returns them and then clears them, so each value is handed out once. consumeQuery is built on
 * consumePayload, so calling either one empties the same state. The open-tab flag is kept apart
 * and is read and reset only by consumeOpenRequest.
 */
package com.wellalix.app.ui.qpay

import android.net.Uri

/**
 * Отложенные параметры для вкладки QPAY. Забираются один раз
 * в виде query-строки, затем сбрасываются.
 */
object QpayDeepLink {
    @Volatile var tab: String? = null
    @Volatile var qrc: String? = null
    @Volatile var amount: String? = null
    @Volatile var currency: String? = null
    @Volatile var peer: String? = null
    @Volatile var payment: String? = null
    @Volatile var openTabRequested: Boolean = false
    /** The wallet runs the action the link names (a scan, a check) without a further tap. */
    @Volatile var autoSubmit: Boolean = false

    /**
     * currency or autoSubmit on their own do not count as pending.
     */
    fun hasPending(): Boolean =
        !tab.isNullOrBlank() || !qrc.isNullOrBlank() || !amount.isNullOrBlank() ||
            !peer.isNullOrBlank() || !payment.isNullOrBlank()

    /**
     * Every parameter left out is reset to null or false, while the open flag is only ever raised
     * here, never lowered.
     */
    fun set(
        tab: String? = null,
        qrc: String? = null,
        amount: String? = null,
        currency: String? = null,
        peer: String? = null,
        payment: String? = null,
        requestOpen: Boolean = false,
        autoSubmit: Boolean = false,
    ) {
        this.tab = tab
        this.qrc = qrc
        this.amount = amount
        this.currency = currency
        this.peer = peer
        this.payment = payment
        this.autoSubmit = autoSubmit
        if (requestOpen) openTabRequested = true
    }

    fun consumePayload(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // Blank values are dropped, just like nulls.
        tab?.takeIf { it.isNotBlank() }?.let { result["tab"] = it }
        qrc?.takeIf { it.isNotBlank() }?.let { result["qrc"] = it }
        amount?.takeIf { it.isNotBlank() }?.let { result["amount"] = it }
        currency?.takeIf { it.isNotBlank() }?.let { result["currency"] = it }
        peer?.takeIf { it.isNotBlank() }?.let { result["peer"] = it }
        payment?.takeIf { it.isNotBlank() }?.let { result["payment"] = it }
        if (autoSubmit) result["autoSubmit"] = "1"
        // autoSubmit and all parameters are cleared, but openTabRequested is left for
        // consumeOpenRequest.
        autoSubmit = false
        tab = null
        qrc = null
        amount = null
        currency = null
        peer = null
        payment = null
        return result
    }

    fun consumeQuery(): String {
        val parts = mutableListOf<String>()
        consumePayload().let { p ->
            p["tab"]?.let { parts += "tab=${Uri.encode(it)}" }
            p["qrc"]?.let { parts += "qrc=${Uri.encode(it)}" }
            p["amount"]?.let { parts += "amount=${Uri.encode(it)}" }
            p["currency"]?.let { parts += "currency=${Uri.encode(it)}" }
            // The peer value goes out under the name qchat_peer; all string values are
            // URI-encoded.
            p["peer"]?.let { parts += "qchat_peer=${Uri.encode(it)}" }
            p["payment"]?.let { parts += "payment=${Uri.encode(it)}" }
            // The value is always "1", so it is not encoded.
            p["autoSubmit"]?.let { parts += "autoSubmit=$it" }
        }
        // The leading "&" is for appending to a URL that already has a query, e.g. tab "send" and
        // amount "5" give "&tab=send&amount=5"; with nothing pending the result is an empty
        // string.
        return if (parts.isEmpty()) "" else "&" + parts.joinToString("&")
    }

    /**
     * Read-and-reset, so only the first call after a request returns true.
     */
    fun consumeOpenRequest(): Boolean {
        val v = openTabRequested
        openTabRequested = false
        return v
    }
}
