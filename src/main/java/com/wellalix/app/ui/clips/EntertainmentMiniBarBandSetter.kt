/*
 * A slider callback that writes one equaliser band's value into the shared band list.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentMiniBarBandSetter(
    private val bands: MutableState<List<Int>>,
    private val index: Int,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        val updated = bands.value.toMutableList()
        // Fractions are truncated toward zero (3.7 becomes 3); an index outside the list throws.
        updated[index] = value.toInt()
        bands.value = updated
    }
}
