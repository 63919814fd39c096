/*
 * Updates the poll question state from text input, capping its length.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class PollQuestionChangeAction(
    private val pollQuestionState: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(text: String) {
        // Longer input is cut, so a 250-character paste keeps only the first 200.
        pollQuestionState.value = text.take(200)
    }
}
