/*
 * Serializable result holding matched users plus a checked count; both fields default when absent.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactSyncResponse(
    val matches: List<ContactSyncMatchDto> = emptyList(),
    val checked: Int = 0,
)
