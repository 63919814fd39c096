package com.wellalix.app.ui.chat

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.internal.Lambda

/**
 * Holds one option's index and the shared options state; clicking this button only ever removes
 * the option at that index.
 */
private class PollOptionRemoveButton(

    private val index: Int,

    private val pollOptions: MutableState<List<String>>

) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {

    @Composable

    override fun invoke(composer: Composer, changed: Int) {

        // The click handler is remembered per option index
        val onClick = remember(index) { RemovePollOption(pollOptions, index) }

        // The icon content is a shared singleton, so only the click handler differs between
        // options.
        IconButton(

            onClick = onClick,

            content = `ComposableSingletons$ChatScreenKt`.`lambda-19`

        )

    }

}
