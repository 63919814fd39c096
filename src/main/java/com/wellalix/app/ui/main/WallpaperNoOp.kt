package com.wellalix.app.ui.main

/**
 * A singleton callback whose invoke returns Unit and changes no state.
 */
internal object WallpaperNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
