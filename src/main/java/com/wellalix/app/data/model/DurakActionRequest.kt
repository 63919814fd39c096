/*
 * Serializable action payload whose card id and attack index default to null when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DurakActionRequest(
    val action: String,
    val cardId: String? = null,
    val attackIndex: Int? = null,
)
