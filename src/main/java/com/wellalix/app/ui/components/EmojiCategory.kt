/*
 * Groups emoji strings under an icon and title; equality compares all three fields.
 */
package com.wellalix.app.ui.components

data class EmojiCategory(
    val icon: String,
    val title: String,
    val emojis: List<String>,
)
