/*
 * Serializable request body carrying one emoji string, which has a default when not given.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable data class SetReactionRequest(val emoji: String = "")
