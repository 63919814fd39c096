/*
 * A singleton callback that does nothing; it is passed as the video-call action.
 */
package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetVideoCallNoOp : () -> Unit {
    override fun invoke() {
    }
}
