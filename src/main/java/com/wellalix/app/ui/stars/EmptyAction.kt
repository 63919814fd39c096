/*
 * Shared no-op callback object for places that require a () -> Unit.
 */
package com.wellalix.app.ui.stars

internal object EmptyAction : () -> Unit {
  override fun invoke() {}
}
