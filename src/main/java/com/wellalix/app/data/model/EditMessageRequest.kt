/*
 * Carries the replacement body for a message edit as serializable JSON.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(val body: String)
