/*
 * Provides one shared action that does nothing when invoked.
 */
package com.wellalix.app.ui.clips

internal object ClipGridEmptyAction : () -> Unit {
    override fun invoke() {}
}
