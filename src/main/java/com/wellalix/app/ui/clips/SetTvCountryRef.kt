package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to setTvCountry; the receiver must be a ClipsViewModel.
 */
private class SetTvCountryRef(
  boundReceiver: Any,
) : FunctionReferenceImpl(1, boundReceiver, ClipsViewModel::class.java, "setTvCountry", "setTvCountry(Ljava/lang/String;)V", 0),
  (String) -> Unit {
  override fun invoke(country: String) {
    (receiver as ClipsViewModel).setTvCountry(country)
  }
}
