/*
 * A private singleton function object whose invoke does nothing when called.
 */
package com.wellalix.app.ui.favorites

private object FavoriteActionMenuEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
