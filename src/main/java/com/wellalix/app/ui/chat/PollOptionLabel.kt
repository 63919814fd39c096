package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

private class PollOptionLabel(

    private val index: Int

) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {

    @Composable

    override fun invoke(composer: Composer, changed: Int) {

        // Labels are 1-based; the first two options have no suffix, and from the third on the
        // label marks them optional.
        Text(

            text = when (index) {

                0 -> "Вариант 1"

                1 -> "Вариант 2"

                else -> "Вариант ${index + 1} (необязательно)"

            }

        )

    }

}
