/*
 * Holds one outgoing message as a serializable value: its body, a type that defaults to "text",
 * optional media, reply, forward, schedule and album fields, and flags.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property except body has a default, kotlinx serialization treats those keys as
 * optional when decoding, so only body must be present.
 */
@Serializable
data class SendMessageRequest(
    val body: String,
    val type: String = "text",
    val mediaUrl: String? = null,
    val thumbUrl: String? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val replyToId: Long? = null,
    val forwardedFromId: Long? = null,
    val isEncrypted: Boolean = false,
    val scheduledAt: String? = null,
    val mediaGroupId: String? = null,
    val albumIndex:   Int?    = null,
    val isViewOnce: Boolean = false,
    val clientMsgId: String? = null
)
