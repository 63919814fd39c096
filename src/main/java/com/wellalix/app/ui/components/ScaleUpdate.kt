/*
 * Builds a callback that writes each new scale, after passing it through finiteOr(1f), into the
 * float state.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

private fun scaleUpdate(scale: MutableFloatState): (Float) -> Unit = { scale.floatValue = it.finiteOr(1f) }
