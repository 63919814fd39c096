/*
 * Serializable request body carrying a list of user ids, empty when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStyleBatchRequest(
    val userIds: List<Long> = emptyList(),
)
