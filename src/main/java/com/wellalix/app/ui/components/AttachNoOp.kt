/*
 * Private do-nothing callback; invoking it has no effect and returns Unit.
 */
package com.wellalix.app.ui.components

private object AttachNoOp : () -> Unit {
    override fun invoke() = Unit
}
