/*
 * Serializable access token paired with its API base URL; missing fields decode to their defaults.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmAccessTokenDto(
    val accessToken: String = "",
    val apiBase: String = "https://api.music.yandex.net",
)
