/*
 * Private callback that does nothing when invoked; only this file can reference it.
 */
package com.wellalix.app.ui.settings

private object EmptyAction1 : () -> Unit {
    override fun invoke() {}
}
