package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Пакет звёзд с ценой в USDT и рублях.
 */
@Serializable
data class StarsPackDto(
    val id: String = "",
    val stars: Int = 0,
    val usdt: Double = 0.0,
    val rub: Int = 0,
    val label: String = "",
    val badge: String = "",
    val hint: String = "",
    val promo: Boolean = false,
)
