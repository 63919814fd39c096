package com.wellalix.app.call

/**
 * Backs [GroupCallController.leave]: tells the server we left when the id is
 * known, then tears down the local peers.
 */
internal suspend fun GroupCallController.runLeave(callId: Long?) {
    // A null or non-positive id skips the server request; local teardown follows either way.
    if (callId != null && callId > 0) {
        chatRepo.leaveGroupCall(callId)
    }
    leaveLocal(false)
}
