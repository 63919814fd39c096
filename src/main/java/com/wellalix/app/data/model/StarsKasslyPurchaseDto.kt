/*
 * Holds one serializable purchase record with checkout links, ruble amounts and fee, star count,
 * and whether payment is done and credited.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in absent keys: a missing feePct becomes 11.0, and
 * message, balance and error stay null.
 */
@Serializable
data class StarsKasslyPurchaseDto(
    val ok: Boolean = false,
    val method: String = "",
    val invoiceId: String = "",
    val proxyCheckoutUrl: String = "",
    val checkoutUrl: String = "",
    val amountRub: Int = 0,
    val starsRub: Int = 0,
    val feeRub: Int = 0,
    val feePct: Double = 11.0,
    val stars: Int = 0,
    val message: String? = null,
    val alreadyPaid: Boolean = false,
    val credited: Boolean = false,
    val balance: Int? = null,
    val error: String? = null
)
