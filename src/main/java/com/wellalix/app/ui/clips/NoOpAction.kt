/*
 * Shared no-argument callback that does nothing when invoked.
 */
package com.wellalix.app.ui.clips

private object NoOpAction : () -> Unit {
  override fun invoke() = Unit
}
