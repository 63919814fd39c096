package com.wellalix.app.data.ws

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private fun JsonElement.jsonObjectLong(key: String): Long? {
    val obj = this as? JsonObject ?: return null
    val el = obj[key] ?: return null
    // Quoted and bare numbers both parse, so "42" and 42 give 42; null or non-numeric values give
    // null.
    return el.toString().trim('"').toLongOrNull()
}
