/*
 * Serializable payload holding a list of user ids, empty by default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AddMembersRequest(
    val userIds: List<Long> = emptyList(),
)
