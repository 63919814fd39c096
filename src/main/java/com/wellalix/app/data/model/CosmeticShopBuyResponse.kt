/*
 * Serializable purchase response with a default on every field, so decoding accepts payloads that
 * omit any key.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * ok stays false unless the payload sets it.
 */
@Serializable
data class CosmeticShopBuyResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val balance: Int? = null,
    val owned: List<String> = emptyList(),
    val frameId: String? = null,
    val label: String? = null,
)
