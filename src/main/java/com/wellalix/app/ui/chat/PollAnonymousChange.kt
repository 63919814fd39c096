/*
 * Checked-change callback that copies the new Boolean straight into the anonymous-poll state, so
 * the toggle and the state always match.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class PollAnonymousChange(

    private val pollAnonymous: MutableState<Boolean>

) : Lambda<Unit>(1), Function1<Boolean, Unit> {

    override fun invoke(checked: Boolean) {

        pollAnonymous.value = checked

    }

}
