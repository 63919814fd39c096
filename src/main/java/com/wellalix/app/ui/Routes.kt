/*
 * Defines route strings for navigation. Parts in braces, such as {chatId}, {type}, {userId} and
 * {token}, are placeholders that must be filled with real values when navigating. Settings screens
 * share the "settings/" prefix.
 */
package com.wellalix.app.ui

object Routes {
    const val SPLASH = "splash"
    const val AUTH = "auth"
    const val EMAIL_VERIFY = "email_verify"
    const val FORGOT = "forgot"
    const val RESET = "reset"
    const val MAIN = "main"
    /** Панель модератора. */
    const val MODERATOR = "moderator"
    const val SEARCH = "search"
    const val CHATS = "chats"
    const val SETTINGS = "settings"
    const val FAVORITES = "favorites"
    /**
     * Routes for profile cosmetics extend this path.
     */
    const val EDIT_PROFILE = "settings/profile"
    const val THEME = "settings/theme"
    const val WALLPAPER = "settings/wallpaper"
    const val CHAT_APPEARANCE = "settings/chat_appearance"
    const val NOTIFICATIONS = "settings/notifications"
    const val TWO_FACTOR = "settings/two_factor"
    const val DELETE_ACCOUNT = "settings/delete_account"
    const val PRIVACY = "settings/privacy"
    const val BLOCKED = "settings/blocked"
    const val SESSIONS = "settings/sessions"
    const val DATA_STORAGE = "settings/data"
    const val LANGUAGE = "settings/language"
    const val ABOUT = "settings/about"
    const val LEGAL_TERMS = "settings/legal/terms"
    const val LEGAL_PRIVACY = "settings/legal/privacy"
    const val ACCENT = "settings/accent"
    const val APP_LOCK = "settings/app_lock"
    /**
     * Takes two arguments: a chat id and a type segment.
     */
    const val CHAT = "chat/{chatId}/{type}"
    const val CHAT_INFO = "chat_info/{chatId}/{type}"
    const val CREATE_GROUP = "create_group"
    const val CREATE_CHANNEL = "create_channel"
    const val JOIN_CHANNEL = "join_channel/{token}"
    const val CREATE_STORY = "create_story"
    const val STORY_VIEWER = "story_viewer/{userId}"
    /** Полноэкранная галерея фото пользователя. */
    const val PROFILE_GALLERY = "profile_gallery/{userId}"
    const val PROFILE_COSMETICS = "settings/profile/cosmetics"
    const val MODERATOR_USER = "moderator_user/{userId}"
    /**
     * Uses a user id and a chat id together, in that order.
     */
    const val MODERATOR_CHAT = "moderator_chat/{userId}/{chatId}"
}
