/*
 * Serializable flag and counter whose defaults let absent fields decode as true and 0.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusViewOk(
    val ok: Boolean = true,
    val viewCount: Int = 0,
)
