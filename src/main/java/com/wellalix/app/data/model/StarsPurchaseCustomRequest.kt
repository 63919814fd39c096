/*
 * Serializable purchase request carrying a star count, with an optional clientKey that defaults to
 * null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsPurchaseCustomRequest(
    val stars: Int,
    val clientKey: String? = null
)
