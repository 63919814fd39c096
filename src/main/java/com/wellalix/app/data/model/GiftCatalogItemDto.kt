/*
 * Serializable gift catalog entry whose absent fields decode to their defaults, such as free and
 * starsCost 0.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GiftCatalogItemDto(
    val key: String,
    val title: String,
    val emoji: String,
    val accent: String = "#A855F7",
    val free: Boolean = true,
    val animUrl: String? = null,
    val starsCost: Int = 0,
    val editionMax: Int = 0,
    val issued: Int = 0,
    val remaining: Int = 0,
)
