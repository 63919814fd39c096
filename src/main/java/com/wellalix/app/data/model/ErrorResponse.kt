/*
 * Models a serializable error payload holding a single string field named error.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String)
