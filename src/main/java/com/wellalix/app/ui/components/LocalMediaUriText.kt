/*
 * A single shared function that turns a LocalMediaItem into its uri's string form.
 */
package com.wellalix.app.ui.components

private object LocalMediaUriText : (LocalMediaItem) -> String {
    override fun invoke(item: LocalMediaItem): String = item.uri.toString()
}
