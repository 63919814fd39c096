package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Информация о сервисе для Клипов: id, заголовок и цвет.
 */
@Serializable
data class ClipsServiceInfo(
    val id: String,
    val title: String,
    val color: String = "#2AABEE"
)
