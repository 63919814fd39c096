package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Баланс звёзд, free-период, цены и паки.
 * Все поля с дефолтами, так что отсутствующие в ответе поля не ломают разбор.
 */
@Serializable
data class StarsMeDto(
    val balance: Int = 0,
    val freeUntil: String? = null,
    val freeActive: Boolean = false,
    val freeWaivesOnlyPrice1: Boolean = false,
    val freeWaivesMaxList: Int = 3,
    val lifetimeEarned: Int = 0,
    val lifetimeSpent: Int = 0,
    val prices: Map<String, Int> = emptyMap(),
    val packs: List<StarsPackDto> = emptyList(),
    val inviteReward: Int = 100,
    val rubPerUsdt: Double = 95.0,
    val enabled: Boolean = true,
)
