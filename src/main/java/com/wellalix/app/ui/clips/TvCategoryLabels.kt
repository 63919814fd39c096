/*
 * Turns category keys into Russian display labels. Keys are normalized before lookup, and blank
 * keys, unknown keys, "undefined" and "other" all resolve to the same fallback label.
 */
package com.wellalix.app.ui.clips

/**
 * Русские названия категорий [group]; пустые и неизвестные показываются как «Другое».
 */
internal object TvCategoryLabels {
    private val map = mapOf(
        "news" to "Новости",
        "general" to "Общие",
        "sports" to "Спорт",
        "movies" to "Кино",
        "series" to "Сериалы",
        "entertainment" to "Развлечения",
        "kids" to "Детские",
        "documentary" to "Документальные",
        "animation" to "Мультфильмы",
        "culture" to "Культура",
        "classic" to "Классика",
        "comedy" to "Юмор",
        "family" to "Семейные",
        "lifestyle" to "Лайфстайл",
        "cooking" to "Кулинария",
        "shop" to "Шопинг",
        "travel" to "Путешествия",
        "outdoor" to "Природа",
        "religious" to "Религия",
        "music" to "Музыка",
        "business" to "Бизнес",
        "legislative" to "Парламент",
        "undefined" to "Другое",
        "other" to "Другое",
    )

    fun ru(group: String): String {
        // Normalizing lets " Sports " and "SPORTS" match "sports", so keys in the map must stay
        // lowercase and trimmed or they can never match.
        val key = group.trim().lowercase()
        if (key.isEmpty()) return "Другое"
        return map[key] ?: "Другое"
    }
}
