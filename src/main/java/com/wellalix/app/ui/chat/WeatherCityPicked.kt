/*
 * A callback object that stores the picked city name into shared Compose state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class WeatherCityPicked(
    private val city: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        city.value = it
    }
}
