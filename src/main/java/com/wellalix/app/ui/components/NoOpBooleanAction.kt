/*
 * A callback that takes two booleans and ignores both.
 */
package com.wellalix.app.ui.components

private object NoOpBooleanAction : (Boolean, Boolean) -> Unit {
    override fun invoke(openedFromLegacy: Boolean, openedFromRelay: Boolean) {}
}
