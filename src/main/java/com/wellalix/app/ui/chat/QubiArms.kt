package com.wellalix.app.ui.chat

/**
 * Поза рук.
 */
enum class QubiArms { Wave, Side, Up, Hug, Sit, Peek }
