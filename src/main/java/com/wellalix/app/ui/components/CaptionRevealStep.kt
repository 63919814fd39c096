/*
 * Builds a callback that raises captionRevealTick by one each time it runs.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState

private fun captionRevealStep(captionRevealTick: MutableIntState) = {
    captionRevealTick.intValue = captionRevealTick.intValue + 1
}
