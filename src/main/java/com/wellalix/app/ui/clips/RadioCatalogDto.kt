/*
 * Serializable radio catalog of country entries plus station lists keyed by string, each field
 * falling back to its default when absent.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
data class RadioCatalogDto(
    val version: Int = 1,
    val defaultCountry: String = "ru",
    val countries: List<RadioCountryDto> = emptyList(),
    val stations: Map<String, List<RadioStationDto>> = emptyMap(),
)
