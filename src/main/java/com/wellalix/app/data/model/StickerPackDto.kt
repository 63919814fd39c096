/*
 * Serializable sticker pack holding a flat sticker list plus optional nested StickerCategoryDto
 * groups; every field except id and title defaults when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StickerPackDto(
    val id: String,
    val title: String,
    val stickers: List<String> = emptyList(),
    val iconUrl: String? = null,
    val kind: String? = null,
    val categories: List<StickerCategoryDto>? = null,
)
