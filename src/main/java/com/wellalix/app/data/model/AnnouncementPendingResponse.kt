/*
 * Decoded reply that falls back to ok = true and a null announcement when those keys are absent.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementPendingResponse(
    val ok: Boolean = true,
    val announcement: AnnouncementDto? = null,
)
