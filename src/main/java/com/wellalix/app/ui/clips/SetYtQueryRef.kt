package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setYtQuery; the receiver must be a ClipsViewModel.
 */
private class SetYtQueryRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setYtQuery", "setYtQuery(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(query: String) {
    (receiver as ClipsViewModel).setYtQuery(query)
  }
}
