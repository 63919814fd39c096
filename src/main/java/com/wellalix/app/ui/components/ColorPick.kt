/*
 * Holds one colour and, each time it is invoked with no arguments, stores that colour through
 * writeDrawColor into the shared holder.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ColorPick(
    private val c: Color,
    private val drawColorDelegate: MutableState<Color>,
) : () -> Unit {
    override fun invoke() {
        writeDrawColor(drawColorDelegate, c)
    }
}
