/*
 * Describes an app release's metadata, decoded with kotlinx.serialization, where only the version
 * code and name are required.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to their defaults: an empty changelog, forceUpdate false, and
 * null for the rest.
 */
@Serializable
data class AppVersionDto(
    val versionCode: Int,
    val versionName: String,
    val changelog: String = "",
    val apkUrl: String? = null,
    val bannerUrl: String? = null,
    val forceUpdate: Boolean = false,
    val publishedAt: String? = null,
    val apkSize: Long? = null,
    val apkSha256: String? = null
)
