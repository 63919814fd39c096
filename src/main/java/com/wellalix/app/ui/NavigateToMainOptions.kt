package com.wellalix.app.ui

import androidx.navigation.NavOptionsBuilder

// Drops the auth destination itself from the back stack when entering main.
internal object NavigateToMainOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        // Must equal the auth destination's registered route string; a route that matches nothing
        // pops nothing.
        builder.popUpTo("auth", PopUpToInclusive)
    }
}
