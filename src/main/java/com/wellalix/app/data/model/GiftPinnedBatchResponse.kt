/*
 * Serializable holder for pinned string-to-string pairs; a missing "pinned" field decodes as an
 * empty map.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GiftPinnedBatchResponse(
    val pinned: Map<String, String> = emptyMap()
)
