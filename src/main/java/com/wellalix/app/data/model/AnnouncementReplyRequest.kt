package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** A reply to a broadcast announcement (POST /api/announcements/reply). */
@Serializable
data class AnnouncementReplyRequest(
    val id: Long,
    val text: String,
)
