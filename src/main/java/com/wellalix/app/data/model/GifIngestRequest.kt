/*
 * Wraps a single url string in a class that kotlinx.serialization can encode and decode.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GifIngestRequest(val url: String)
