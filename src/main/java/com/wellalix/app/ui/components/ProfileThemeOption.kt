/*
 * Holds one selectable profile theme: its id, label and hint text.
 */
package com.wellalix.app.ui.components

data class ProfileThemeOption(
    val id: String,
    val label: String,
    val hint: String,
)
