package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument bound reference to runYtSearch; the receiver must be a ClipsViewModel.
 */
private class RunYtSearchRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(0, boundReceiver, ClipsViewModel::class.java, "runYtSearch", "runYtSearch()V", 0),
  () -> Unit {
  override fun invoke() {
    (receiver as ClipsViewModel).runYtSearch()
  }
}
