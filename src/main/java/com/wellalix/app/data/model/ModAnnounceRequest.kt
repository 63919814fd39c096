package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** Moderator announcement, shown as a popup and/or sent as a direct message. */
@Serializable
data class ModAnnounceRequest(
    val text: String,
    val segment: String = "self",     // audience segment
    val targetUserId: Long? = null,   // optional target user
    val mediaUrl: String? = null,     // optional attached media
    val asPopup: Boolean = true,      // show as a popup
    val asDm: Boolean = false         // send as a direct message
)
