/*
 * Carries the decoded result of a stars purchase: pack, USDT and RUB prices, balances, and the
 * amounts still needed when a top-up is flagged.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a body that omits any key still decodes.
 */
@Serializable
data class StarsPurchaseDto(
    val ok: Boolean = false,
    val stars: Int = 0,
    val usdt: Double = 0.0,
    val rub: Int = 0,
    val packId: String = "",
    val label: String = "",
    val balance: Int = 0,
    val qpayBalance: Double? = null,
    val needUsdt: Double? = null,
    val needRub: Int? = null,
    val needTopUp: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val idempotent: Boolean = false,
)
