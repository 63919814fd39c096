/*
 * Opens the film's IMDb address in an external viewer when invoked, and reports failure through
 * onToast instead of crashing.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope

internal class EntertainmentFilmsOpenImdb(
    private val rowScope: RowScope,
    private val context: Context,
    private val imdb: String,
    private val onToast: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // If startActivity throws, for example when no app handles the intent, the failure is
        // caught and becomes a toast.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(imdb)))
        }.onFailure {
            onToast("Не удалось открыть IMDb")
        }
    }
}
