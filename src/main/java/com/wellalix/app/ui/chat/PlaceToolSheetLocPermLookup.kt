/*
 * Fills the place sheet from the device's last known location. It picks the newest fix and asks
 * the API for an embed around its coordinates. If the API call fails, it builds an OpenStreetMap
 * embed URL locally. It shares the error, loading, query, embedUrl and label state with the sheet,
 * and clears loading when it finishes.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope

@Suppress("MissingPermission")
internal class PlaceToolSheetLocPermLookup(
    private val context: Context,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val api: QchatApi,
    private val embedUrl: MutableState<String>,
    private val label: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Newest last known fix from the GPS and network providers
        val loc = runCatching {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Each provider is queried in its own runCatching, so a provider that throws or
            // returns null is dropped while the other can still supply the fix.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { provider -> runCatching { lm.getLastKnownLocation(provider) }.getOrNull() }
                .maxByOrNull { current -> current.time }
        }.getOrNull()
        // Reached when neither provider has a fix or the lookup threw; the user is asked to type
        // an address instead.
        if (loc == null) {
            error.value = "Не удалось определить координаты. Введите адрес вручную."
            loading.value = false
            return
        }
        query.value = "Я здесь"
        val q = "${loc.latitude},${loc.longitude}"
        runCatching { api.toolsOsmEmbed(q) }
            .onSuccess { r ->
                placeToolSheetApplyResult(embedUrl, label, error, r, "Моё местоположение")
            }
            .onFailure {
                // Build a plain OSM embed around the coordinates
                val lat = loc.latitude
                val lng = loc.longitude
                // The box spans 0.02 each way, so lat 55.0 and lng 37.0 give roughly
                // 36.98%2C54.98%2C37.02%2C55.02, where %2C is the encoded comma.
                val bbox = "${lng - 0.02}%2C${lat - 0.02}%2C${lng + 0.02}%2C${lat + 0.02}"
                embedUrl.value =
                    "https://www.openstreetmap.org/export/embed.html?bbox=$bbox&layer=mapnik&marker=$lat%2C$lng"
                label.value = "Моё местоположение"
                // Clears any earlier error so the locally built map shows as a success.
                error.value = ""
            }
        loading.value = false
    }
}
