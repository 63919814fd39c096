/*
 * Serializable gift showcase payload; each missing field decodes to its default: false, an empty
 * list, null or zero.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GiftProfileShowcaseDto(
    val canView: Boolean = false,
    val gifts: List<UserGiftDto> = emptyList(),
    val pinnedGiftKey: String? = null,
    val count: Int = 0
)
