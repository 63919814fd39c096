/*
 * Serializable purchase request naming a stars pack, with an optional client key that defaults to
 * null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsPurchaseRequest(
    val packId: String = "",
    val clientKey: String? = null
)
