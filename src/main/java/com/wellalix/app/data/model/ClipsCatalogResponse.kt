package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty collections.
 */
@Serializable
data class ClipsCatalogResponse(
    val services: List<ClipsServiceInfo> = emptyList(),
    val rubrics: List<ClipsRubricInfo> = emptyList(),
    /**
     * Количество каналов в каждом сервисе. По умолчанию пусто.
     */
    val channelCounts: Map<String, Int> = emptyMap(),
)
