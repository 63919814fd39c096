package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setYtSearchOrder; the receiver must be a ClipsViewModel.
 */
private class SetYtSearchOrderRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setYtSearchOrder", "setYtSearchOrder(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(order: String) {
    (receiver as ClipsViewModel).setYtSearchOrder(order)
  }
}
