/*
 * Provides a shared function object whose invocation does nothing.
 */
package com.wellalix.app.ui.settings

internal object SettingsChatAppearanceNoOp : () -> Unit {
    public override fun invoke() {
    }
}
