/*
 * Decodes a reply holding one clip item or an error; omitted fields fall back to ok true and null
 * values.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YtVideoWrapResponse(
    val ok: Boolean = true,
    val item: ClipItemDto? = null,
    val error: String? = null
)
