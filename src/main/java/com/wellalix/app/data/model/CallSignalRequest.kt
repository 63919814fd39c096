/*
 * Carries an optional SDP answer; a missing sdpAnswer field decodes to null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallSignalRequest(val sdpAnswer: String? = null)
