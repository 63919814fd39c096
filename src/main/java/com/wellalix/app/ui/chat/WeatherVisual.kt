/*
 * Bundles a weather icon, label and tone as plain strings.
 */
package com.wellalix.app.ui.chat

internal data class WeatherVisual(val icon: String, val label: String, val tone: String)
