/*
 * Stops screen sharing by delegating to the call manager.
 */
package com.wellalix.app.call

internal class StopScreenShareAction(
    private val manager: CallManager
) {
    suspend fun run() {
        manager.stopScreenShare()
    }
}
