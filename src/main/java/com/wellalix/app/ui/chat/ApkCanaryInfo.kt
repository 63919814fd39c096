package com.wellalix.app.ui.chat

/** A test APK's card, as the bot posts it: a JSON object of kind "apk_canary". */
internal data class ApkCanaryInfo(
    val id: String,
    val versionName: String,
    val versionCode: Int,
    val changelog: String,
    val status: String,
    val apkUrl: String,
    val bannerUrl: String = ""
)

/** The JSON card in a bot message (text before the first '{' is a caption), or null. */
internal fun botCardJson(body: String, kind: String): org.json.JSONObject? {
    val start = body.indexOf('{').takeIf { it >= 0 } ?: return null
    val obj = runCatching { org.json.JSONObject(body.substring(start, body.lastIndexOf('}') + 1)) }.getOrNull()
    return obj?.takeIf { it.optString("kind") == kind }
}

internal fun parseApkCanary(body: String): ApkCanaryInfo? = botCardJson(body, "apk_canary")?.let {
    ApkCanaryInfo(
        id = it.optString("id"), versionName = it.optString("versionName"), versionCode = it.optInt("versionCode"),
        changelog = it.optString("changelog"), status = it.optString("status"), apkUrl = it.optString("apkUrl"),
        bannerUrl = it.optString("bannerUrl"),
    )
}
