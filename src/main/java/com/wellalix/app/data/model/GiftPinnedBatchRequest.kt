/*
 * Serializable list of user ids, which decodes empty when absent.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GiftPinnedBatchRequest(
    val userIds: List<Long> = emptyList(),
)
