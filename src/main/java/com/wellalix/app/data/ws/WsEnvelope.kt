/*
 * The top-level shape of every socket frame: a type tag plus a raw payload.
 */
package com.wellalix.app.data.ws

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class WsEnvelope(
    val type: String,
    val payload: JsonElement? = null,
)
