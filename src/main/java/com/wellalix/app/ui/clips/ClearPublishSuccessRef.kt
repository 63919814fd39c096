package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model; each invocation calls that instance's clearPublishSuccess with no
 * arguments.
 */
private class ClearPublishSuccessRef(receiver: ClipsViewModel) :
    FunctionReferenceImpl(0, receiver, ClipsViewModel::class.java, "clearPublishSuccess", "clearPublishSuccess()V", 0),
    Function0<Unit> {
    override fun invoke() = clear()
    fun clear() {
        (receiver as ClipsViewModel).clearPublishSuccess()
    }
}
