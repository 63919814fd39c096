/*
 * Serializable request body holding a single non-null description string for
 * kotlinx.serialization.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetChannelDescriptionRequest(val description: String)
