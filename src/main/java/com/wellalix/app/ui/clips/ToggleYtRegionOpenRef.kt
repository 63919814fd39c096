package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference to toggleYtRegionOpen; the receiver must be a ClipsViewModel.
 */
private class ToggleYtRegionOpenRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(0, boundReceiver, ClipsViewModel::class.java, "toggleYtRegionOpen", "toggleYtRegionOpen()V", 0),
  () -> Unit {
  override fun invoke() {
    (receiver as ClipsViewModel).toggleYtRegionOpen()
  }
}
