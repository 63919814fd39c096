package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setTvGroup; the receiver must be a ClipsViewModel.
 */
private class SetTvGroupRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setTvGroup", "setTvGroup(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(group: String) {
    (receiver as ClipsViewModel).setTvGroup(group)
  }
}
