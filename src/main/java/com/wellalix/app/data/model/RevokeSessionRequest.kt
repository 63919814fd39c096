/*
 * Serializable payload with a single token field, which defaults to an empty string when it is not
 * given.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RevokeSessionRequest(val token: String = "")
