/*
 * Serializable gift list with optional pinned key and count; absent fields decode as empty, null
 * or zero.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserGiftsResponse(
    val gifts: List<UserGiftDto> = emptyList(),
    val pinnedGiftKey: String? = null,
    val count: Int = 0,
)
