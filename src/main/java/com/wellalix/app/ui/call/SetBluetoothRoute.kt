/*
 * Hides the audio menu by setting its flag false, then switches call audio to the Bluetooth route
 * through the call manager.
 */
package com.wellalix.app.ui.call

import androidx.compose.runtime.MutableState
import com.wellalix.app.call.CallAudioRoute
import com.wellalix.app.call.CallManager

class SetBluetoothRoute(
    private val callManager: CallManager,
    private val audioMenuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                    audioMenuState.value = false
                    callManager.setAudioRoute(CallAudioRoute.BLUETOOTH)
                }
}
