/*
 * A no-argument callback that ends the call through the call manager.
 */
package com.wellalix.app.ui.call

import com.wellalix.app.call.CallManager

class HangUpAction(
    private val callManager: CallManager,
) : () -> Unit {
    override fun invoke() = callManager.hangUp()
}
