/*
 * Serializable sticker category with required id and title; icon and the sticker list fall back to
 * defaults when missing from input.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StickerCategoryDto(
    val id: String,
    val title: String,
    val icon: String? = null,
    val stickers: List<String> = emptyList(),
)
