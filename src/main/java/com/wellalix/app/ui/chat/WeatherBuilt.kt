/*
 * Holds a weather card's JSON, its message text and its preview string together.
 */
package com.wellalix.app.ui.chat

internal data class WeatherBuilt(val cardJson: String, val text: String, val preview: String)
