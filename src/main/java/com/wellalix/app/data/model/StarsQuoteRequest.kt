/*
 * Serializable request body that carries one price key string, empty by default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsQuoteRequest(val priceKey: String = "")
