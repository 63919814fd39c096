/*
 * Compose effect result that calls the callback with false on disposal.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult

internal class ImmersivePlayerDisposable(
  private val onImmersivePlayer: (Boolean) -> Unit,
) : DisposableEffectResult {
  override fun dispose() {
    onImmersivePlayer(false)
  }
}
