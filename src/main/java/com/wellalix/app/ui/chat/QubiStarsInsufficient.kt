package com.wellalix.app.ui.chat

/** Маркер нехватки звёзд. */
data class QubiStarsInsufficient(val need: Int, val have: Int, val free: Boolean, val body: String)
