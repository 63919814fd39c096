/*
 * Serializable request carrying a list of phone numbers; a missing list decodes as empty.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactSyncRequest(
    val phones: List<String> = emptyList(),
)
