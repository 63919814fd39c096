/*
 * Serializable purchase request carrying the single frame identifier to buy.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CosmeticShopBuyRequest(
    val frameId: String = "",
)
