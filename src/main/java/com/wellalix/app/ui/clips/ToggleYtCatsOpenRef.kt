package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference to toggleYtCatsOpen; the receiver must be a ClipsViewModel.
 */
private class ToggleYtCatsOpenRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(0, boundReceiver, ClipsViewModel::class.java, "toggleYtCatsOpen", "toggleYtCatsOpen()V", 0),
  () -> Unit {
  override fun invoke() {
    (receiver as ClipsViewModel).toggleYtCatsOpen()
  }
}
