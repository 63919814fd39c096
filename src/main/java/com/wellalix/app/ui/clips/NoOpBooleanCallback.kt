/*
 * Shared Boolean callback that ignores its argument and does nothing.
 */
package com.wellalix.app.ui.clips

private object NoOpBooleanCallback : (Boolean) -> Unit {
  override fun invoke(value: Boolean) = Unit
}
