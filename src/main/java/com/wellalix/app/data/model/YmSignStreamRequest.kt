/*
 * Serializable request carrying a download-info URL with codec, bitrate and preview settings;
 * defaults give 192 kbps mp3.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmSignStreamRequest(
    val downloadInfoUrl: String = "",
    val codec: String = "mp3",
    val bitrateKbps: Int = 192,
    val preview: Boolean = false,
)
