package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** One block of a profile showcase: "text", "link" or "photo"; [index] is its place in the list. */
@Serializable
data class ProfileShowcaseBlockDto(
    val index: Int = 0,
    val blockType: String = "text",
    val title: String = "",
    val body: String = "",
    val linkUrl: String? = null,
    val mediaUrl: String? = null,
)
