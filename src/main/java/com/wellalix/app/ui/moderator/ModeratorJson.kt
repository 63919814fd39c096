package com.wellalix.app.ui.moderator

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.ResponseBody

/**
 * The moderator endpoints answer raw JSON (ResponseBody), read field by field, so the panel keeps
 * working when the server adds or drops a field.
 */
internal val ModJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

internal fun parseJsonObject(body: ResponseBody): JsonObject = body.use { ModJson.parseToJsonElement(it.string()).jsonObject }

internal fun parseJsonArray(body: ResponseBody): JsonArray = body.use { ModJson.parseToJsonElement(it.string()).jsonArray }

/** Elements that aren't objects are dropped. */
internal fun JsonArray.decodeObjectList(): List<JsonObject> = mapNotNull { it as? JsonObject }

internal fun JsonElement?.asObj(): JsonObject? = this as? JsonObject

private fun JsonObject?.prim(key: String): JsonPrimitive? = (this?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }

/** Missing or null fields read as "", numbers as their text. */
internal fun JsonObject?.str(key: String): String = prim(key)?.content.orEmpty()

/** A whole number stays a Long (so counts print without ".0"); missing reads as 0. */
internal fun JsonObject?.num(key: String): Number = prim(key)?.let { it.longOrNull ?: it.doubleOrNull } ?: 0L

internal fun JsonObject?.longNum(key: String): Long = prim(key)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L

internal fun JsonObject?.bool(key: String): Boolean = prim(key)?.booleanOrNull ?: false

internal fun JsonObject?.obj(key: String): JsonObject? = this?.get(key) as? JsonObject

internal fun JsonObject?.arr(key: String): JsonArray? = this?.get(key) as? JsonArray

@JvmName("strOf") internal fun str(o: JsonObject?, key: String): String = o.str(key)

@JvmName("numOf") internal fun num(o: JsonObject?, key: String): Number = o.num(key)

@JvmName("longNumOf") internal fun longNum(o: JsonObject?, key: String): Long = o.longNum(key)

@JvmName("objOf") internal fun obj(o: JsonObject?, key: String): JsonObject? = o.obj(key)

/** Every panel message is a short toast, posted to the main thread: a request may resume off it. */
internal fun toast(context: Context, message: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}

@JvmName("toastOn") internal fun Context.toast(message: String) = toast(this, message)

internal fun moderatorPanelScreenToast(ctx: Context, message: String) = toast(ctx, message)
