/*
 * A no-argument callback that asks the call manager to expand the call.
 */
package com.wellalix.app.ui.call

import com.wellalix.app.call.CallManager

class ExpandCallAction(
    private val callManager: CallManager,
) : () -> Unit {
    override fun invoke() = callManager.expandCall()
}
