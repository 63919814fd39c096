package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** POST /api/invite/claim with the stored referral code. */
@Serializable
data class InviteClaimRequest(val code: String)
