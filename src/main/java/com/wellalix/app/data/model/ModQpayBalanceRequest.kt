/*
 * Serializable request body carrying a single Double delta, which kotlinx.serialization names
 * deltaUsdt on the wire.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModQpayBalanceRequest(
    val deltaUsdt: Double,
)
