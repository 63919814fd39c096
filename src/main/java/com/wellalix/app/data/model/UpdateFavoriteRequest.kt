/*
 * Serializable payload carrying a favorite's required body text plus an optional title that
 * defaults to null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFavoriteRequest(val title: String? = null, val body: String)
