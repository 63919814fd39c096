/*
 * Serializable request body with a required sanction type; Kotlin callers may omit days and reason
 * and get the defaults.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModSanctionRequest(
    val type: String,
    val days: Int = 0,
    val reason: String = "",
)
