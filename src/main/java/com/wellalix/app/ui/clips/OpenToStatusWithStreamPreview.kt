/*
 * Wraps the view model's openToStatusWithStreamPreview as a no-argument function reference bound
 * to that view model.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenToStatusWithStreamPreview(receiver: ClipsViewModel) :
    FunctionReferenceImpl(0, receiver, ClipsViewModel::class.java, "openToStatusWithStreamPreview", "openToStatusWithStreamPreview()V", 0),
    Function0<Unit> {
    override fun invoke() = openStatus()
    /**
     * The base class stores the receiver untyped, hence the cast.
     */
    fun openStatus() {
        (receiver as ClipsViewModel).openToStatusWithStreamPreview()
    }
}
