package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setYtCategory; the receiver must be a ClipsViewModel.
 */
private class SetYtCategoryRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setYtCategory", "setYtCategory(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(category: String) {
    (receiver as ClipsViewModel).setYtCategory(category)
  }
}
