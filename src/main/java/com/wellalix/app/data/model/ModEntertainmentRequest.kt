/*
 * Serializable request body with a single unlocked flag that defaults to true when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModEntertainmentRequest(
    val unlocked: Boolean = true
)
