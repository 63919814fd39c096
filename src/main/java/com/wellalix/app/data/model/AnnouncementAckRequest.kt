/*
 * Serializable payload carrying a single required string id, without default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementAckRequest(val id: String)
