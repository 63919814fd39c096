package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setYtRegion; the receiver must be a ClipsViewModel.
 */
private class SetYtRegionRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setYtRegion", "setYtRegion(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(region: String) {
    (receiver as ClipsViewModel).setYtRegion(region)
  }
}
