/*
 * Carries a pack id with an optional star count and client key for kotlinx serialization.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any of these fields is absent.
 */
@Serializable
data class StarsKasslyPurchaseRequest(
    val packId: String = "",
    val stars: Int? = null,
    val clientKey: String? = null
)
