package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Описание одного способа оплаты.
 *
 * feePct — % комиссии сервиса для метода, по умолчанию 11%.
 */
@Serializable
data class StarsPayMethodInfoDto(
    val id: String = "",        // идентификатор метода
    val title: String = "",     // отображаемое название
    val enabled: Boolean = true, // доступен ли метод
    val logoUrl: String = "",   // URL логотипа
    val hint: String = "",      // короткое пояснение
    val feePct: Double = 11.0,  // % комиссия сервиса для этого метода
)
