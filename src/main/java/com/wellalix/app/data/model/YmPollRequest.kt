package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** Polls a pending music-service device login by its device code. */
@Serializable
data class YmPollRequest(val deviceCode: String)
