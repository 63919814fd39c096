package com.wellalix.app.call

/**
 * Backs [GroupCallController.endForAll]: ends the call on the server when the
 * id is known, then tears down the local peers.
 */
internal suspend fun GroupCallController.runEndForAll(callId: Long?) {
    // A null or non-positive id skips the server request; local teardown follows either way.
    if (callId != null && callId > 0) {
        chatRepo.endGroupCall(callId)
    }
    leaveLocal(false)
}
