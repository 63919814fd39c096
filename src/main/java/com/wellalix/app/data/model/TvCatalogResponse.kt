package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Response model for the TV catalog: a list of countries with the total
 * channel count and the catalog source.
 */
@Serializable
data class TvCatalogResponse(
    val defaultCountry: String = "ru",
    val countries: List<TvCountryInfo> = emptyList(),
    val totalChannels: Int = 0,
    val source: String = "",
)
