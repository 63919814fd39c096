/*
 * Serializable ticket payload where only ticket is required; absent fields take defaults, and
 * embedUrl is built from BackendUrl.base.
 */
package com.wellalix.app.data.model

import com.wellalix.app.data.api.BackendUrl
import kotlinx.serialization.Serializable

@Serializable
data class QpaySsoTicketResponse(
    val ticket: String,
    val expiresIn: Int = 90,
    val qchatUserId: Long = 0,
    val embedUrl: String = "${BackendUrl.base}/pay/"
)
