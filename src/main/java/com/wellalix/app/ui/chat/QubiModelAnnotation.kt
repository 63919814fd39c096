package com.wellalix.app.ui.chat

/**
 * Заметка о модели под сообщением QUBI: id модели, текст, подпись
 * (по умолчанию равна id) и необязательный арт.
 */
data class QubiModelAnnotation(val modelId: String, val body: String, val label: String = modelId, val art: String? = null)
