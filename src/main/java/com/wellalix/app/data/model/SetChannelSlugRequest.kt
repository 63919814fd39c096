/*
 * Serializable request body whose slug may be null and defaults to null when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetChannelSlugRequest(val slug: String? = null)
