/*
 * Forwards each call-manager screen-share request to the capture consent prompt.
 */
package com.wellalix.app

internal suspend fun MainActivity.collectScreenSharePermissionRequests() {
    callManager.screenSharePermissionRequests.collect(ScreenCaptureCollector(this))
}
