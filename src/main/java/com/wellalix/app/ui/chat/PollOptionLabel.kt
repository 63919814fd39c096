/*
 * Shows the label for a poll option field based on its zero-based index. The first two options are
 * labelled plainly, and later ones are marked optional.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PollOptionLabel(

    private val index: Int

) {

    @Composable

    operator fun invoke() {

        // For example, index 2 gives "Вариант 3 (необязательно)". Negative indexes also fall
        // through to the else branch.
        Text(

            text = when (index) {

                0 -> "Вариант 1"

                1 -> "Вариант 2"

                else -> "Вариант ${index + 1} (необязательно)"

            }

        )

    }

}
