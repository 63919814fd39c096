/*
 * Draws an icon button that removes the option at a given index from the shared poll option list.
 * Its click action is built from that list state and the index.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PollOptionRemoveButton(

    private val index: Int,

    private val pollOptions: MutableState<List<String>>

) {

    @Composable

    operator fun invoke() {

        // The click handler is remembered per option index
        val onClick = remember(index) { RemovePollOptionAction(pollOptions, index) }

        // The icon content comes from PollOptionRemoveIcon.cancelIcon. Only the index is a
        // remember key, so passing a different pollOptions state with the same index keeps the
        // earlier action.
        IconButton(

            onClick = onClick,

            content = PollOptionRemoveIcon.cancelIcon

        )

    }

}
