/*
 * Reply with an ok flag and a sent count; absent fields decode as false and 0.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModOkResponse(
    val ok: Boolean = false,
    val sent: Int = 0,
)
