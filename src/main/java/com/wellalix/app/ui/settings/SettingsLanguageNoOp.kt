/*
 * Singleton no-argument callback whose invoke does nothing when called.
 */
package com.wellalix.app.ui.settings

internal object SettingsLanguageNoOp : () -> Unit {

    override fun invoke() {
    }
}
