/*
 * Serializable request body with a status and a note; Kotlin callers may omit both and get the
 * declared defaults.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModResolveReportRequest(
    val status: String = "resolved",
    val note: String = "",
)
