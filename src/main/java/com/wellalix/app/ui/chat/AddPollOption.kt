/*
 * Appends an empty string to the poll option list, which adds a new blank option. The whole list
 * is replaced so the state change can be observed.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class AddPollOption(

    private val pollOptions: MutableState<List<String>>

) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {

        pollOptions.value = pollOptions.value + ""

    }

}
