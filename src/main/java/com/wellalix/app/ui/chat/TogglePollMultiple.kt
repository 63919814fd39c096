/*
 * Flips the multiple-answer poll flag on each call, so two calls in a row restore the starting
 * value.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

private class TogglePollMultiple(

    private val pollMultiple: MutableState<Boolean>

) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {

        pollMultiple.value = !pollMultiple.value

    }

}
