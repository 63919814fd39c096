/*
 * Carries four string fields from a message body; parsePwaCanary fills them from the object
 * botCardJson returns for "pwa_canary".
 */
package com.wellalix.app.ui.chat

internal data class PwaCanaryInfo(
    val id: String,
    val shellVersion: String,
    val changelog: String,
    val status: String,
)

internal fun parsePwaCanary(body: String): PwaCanaryInfo? = botCardJson(body, "pwa_canary")?.let {
    /**
     * optString turns missing fields into empty strings, so only a null from botCardJson makes the
     * result null.
     */
    PwaCanaryInfo(it.optString("id"), it.optString("shellVersion"), it.optString("changelog"), it.optString("status"))
}
