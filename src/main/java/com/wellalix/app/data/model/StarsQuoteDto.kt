/*
 * Serializable stars quote holding list and charged amounts, a free flag and balances before and
 * after; every field has a default, so omitted keys still decode.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsQuoteDto(
    val priceKey: String = "",
    val listStars: Int = 0,
    val willCharge: Int = 0,
    val freeActive: Boolean = false,
    val balance: Int = 0,
    val balanceAfter: Int = 0,
    val affordable: Boolean = true
)
