/*
 * Serializable snapshot of a cosmetic shop section, with its balance, owned entries and item list.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts payloads that omit keys.
 */
@Serializable
data class CosmeticShopDto(
    val section: String = "discord",
    val title: String = "Рамки Discord",
    val hint: String = "",
    val balance: Int = 0,
    val owned: List<String> = emptyList(),
    val items: List<CosmeticShopItemDto> = emptyList()
)
