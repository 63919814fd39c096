/*
 * Maps string keys to profile styles; a missing field decodes to an empty map.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStyleBatchResponse(
    val styles: Map<String, ProfileStyleDto> = emptyMap()
)
