package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setYtMode; the receiver must be a ClipsViewModel.
 */
private class SetYtModeRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setYtMode", "setYtMode(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(mode: String) {
    (receiver as ClipsViewModel).setYtMode(mode)
  }
}
