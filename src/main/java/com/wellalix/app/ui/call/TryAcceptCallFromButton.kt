/*
 * A no-argument callback that delegates to tryAccept with the call, permission launcher, call
 * manager and context it was built with. It behaves exactly like the other accept callback.
 */
package com.wellalix.app.ui.call

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.wellalix.app.call.ActiveCall
import com.wellalix.app.call.CallManager

class TryAcceptCallFromButton(
    private val call: ActiveCall,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val callManager: CallManager,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
            tryAccept(call, permissionLauncher, callManager, context)
        }
}
