/*
 * Card model holding an id, a label and a red flag, with no serialization annotation.
 */
package com.wellalix.app.data.model

data class DurakCardUi(
    val id: String,
    val label: String,
    val red: Boolean,
)
