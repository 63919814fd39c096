/*
 * Hands the context and the onUnlock callback to tryBiometric each time the gate's biometric
 * action fires.
 */
package com.wellalix.app.ui.settings

import android.content.Context

internal class AppLockGateBiometricAction(
    private val context: Context,
    private val onUnlock: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        tryBiometric(context, onUnlock)
    }
}
