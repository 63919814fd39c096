/*
 * Holds one moderation report as a record that kotlinx.serialization can decode.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take their defaults, so a missing status reads
 * as open and the message fields stay null.
 */
@Serializable
data class ModReportDto(
    val id: Long,
    val reporterId: Long = 0,
    val reporterName: String = "",
    val reporterUsername: String? = null,
    val targetType: String = "",
    val targetId: Long = 0,
    val targetName: String? = null,
    val reason: String = "",
    val status: String = "open",
    val adminNote: String = "",
    val createdAt: String = "",
    val messagePreview: ModMessagePreviewDto? = null,
    val chatId: Long? = null,
    val messageId: Long? = null,
)
