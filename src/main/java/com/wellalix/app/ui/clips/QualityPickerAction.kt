/*
 * A shared no-argument callback whose invocation runs an empty body.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private object QualityPickerAction : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = onInvoke()
    fun onInvoke() {}
}
