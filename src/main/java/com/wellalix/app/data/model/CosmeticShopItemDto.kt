/*
 * Holds one cosmetic shop entry, with its star price and ownership flag.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a payload omits any field.
 */
@Serializable
data class CosmeticShopItemDto(
    val id: String = "",
    val label: String = "",
    val starsCost: Int = 0,
    val plateId: String = "",
    val owned: Boolean = false
)
