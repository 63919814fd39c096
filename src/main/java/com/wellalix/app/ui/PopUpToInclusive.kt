/*
 * Marks popUpTo as inclusive, so the target destination itself is also removed.
 */
package com.wellalix.app.ui

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
