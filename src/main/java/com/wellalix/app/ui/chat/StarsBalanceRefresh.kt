/*
 * Fetches the stars balance through a Hilt entry point and, when the request succeeds, passes the
 * result to StarsBalanceStore.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import com.wellalix.app.ui.stars.StarsBalanceStore
import dagger.hilt.android.EntryPointAccessors

private class StarsBalanceRefresh(
    private val context: Context,
) {
    suspend operator fun invoke() {
        // Failures are ignored; the balance is only updated on success.
        runCatching {
            // Uses the application context, because Hilt's application entry points are looked up
            // from there.
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                GalleryApiEntryPoint::class.java,
            ).qchatApi().getStarsMe()
        }.getOrNull()?.let { StarsBalanceStore.apply(it) }
    }
}
