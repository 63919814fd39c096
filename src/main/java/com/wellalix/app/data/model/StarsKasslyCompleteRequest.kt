/*
 * Serializable request body holding a single invoice identifier string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsKasslyCompleteRequest(
    val invoiceId: String = ""
)
