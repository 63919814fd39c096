/*
 * Decides whether users and chats belong to built-in official accounts. It compares a normalized
 * username with fixed handles and, for users flagged official, also checks the display name. The
 * per-role checks feed isSystemOfficialPeer, which isOfficialPrivateChat and
 * filterSupportDeskNoise use to tell service accounts from human partners. isSupport runs after
 * all other role checks, so an official user without a username counts as support only when no
 * other role matches. The title getters return fixed labels.
 */
package com.wellalix.app.ui.components

import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.UserDto

/**
 * Встроенные официальные аккаунты Q Chat.
 */
object OfficialAccounts {
    const val SUPPORT_USERNAME = "qchat_help"
    const val LEGACY_SUPPORT_USERNAME = "qchat_support"
    const val UPDATES_USERNAME = "qchat_updates"
    const val AUTH_USERNAME = "qchat_auth"
    const val TOPOR_OWNER_USERNAME = "qchat_topor"
    const val QUBI_GPT_USERNAME = "qubi_gpt"
    const val DEV_USERNAME = "qchat_dev"
    const val QUBI_MOD_USERNAME = "qubi_mod"

    const val SUPPORT_DISPLAY_NAME = "Поддержка"
    const val UPDATES_DISPLAY_NAME = "Обновления"
    const val AUTH_DISPLAY_NAME = "Авторизация"
    const val QUBI_GPT_DISPLAY_NAME = "Qubi НейроМозг"
    const val DEV_DISPLAY_NAME = "Разработчик"
    const val QUBI_MOD_DISPLAY_NAME = "Модератор"

    private fun normalizedUsername(username: String?): String =
        username?.removePrefix("@")?.lowercase()?.trim().orEmpty()

    /** Официальные сервисные аккаунты: флаг isOfficial или известный служебный username. */
    fun isOfficial(user: UserDto?): Boolean {
        if (user == null) return false
        // The flag alone is enough, even with an unknown or missing username.
        if (user.isOfficial) return true
        return isOfficialUsername(user.username)
    }

    fun isOfficialUsername(username: String?): Boolean {
        val clean = normalizedUsername(username)
        // Only exact handles count here; "qubi" is not in this list, though isQubiGpt accepts it.
        return clean == SUPPORT_USERNAME || clean == UPDATES_USERNAME ||
            clean == AUTH_USERNAME || clean == LEGACY_SUPPORT_USERNAME ||
            clean == DEV_USERNAME || clean == TOPOR_OWNER_USERNAME ||
            clean == QUBI_GPT_USERNAME || clean == QUBI_MOD_USERNAME
    }

    fun isToporOwner(user: UserDto?): Boolean = normalizedUsername(user?.username) == TOPOR_OWNER_USERNAME

    fun isToporOwnerPrivateChat(chat: ChatDto?, currentUserId: Long): Boolean {
        if (chat == null || chat.type != "private") return false
        // If every member has currentUserId, as in a chat with oneself, the first member is used.
        // An empty member list gives null, so the result is false.
        val peer = chat.members.firstOrNull { it.id != currentUserId } ?: chat.members.firstOrNull()
        return isToporOwner(peer)
    }

    fun isQubiGpt(user: UserDto?): Boolean {
        if (user == null) return false
        val clean = normalizedUsername(user.username)
        // These two usernames match whatever the isOfficial flag says; the display-name matches
        // below need the flag.
        if (clean == QUBI_GPT_USERNAME || clean == "qubi") return true
        if (!user.isOfficial) return false
        val display = user.displayName?.trim().orEmpty()
        return display.equals(QUBI_GPT_DISPLAY_NAME, ignoreCase = true) ||
            display.equals("Qubi GPT", ignoreCase = true) ||
            display.contains("НейроМозг", ignoreCase = true)
    }

    fun isSupport(user: UserDto?): Boolean {
        if (user == null) return false
        // Because other roles are ruled out first, an official user with a blank username and
        // display name AUTH_DISPLAY_NAME is classed as auth, not support.
        if (isUpdates(user)) return false
        if (isAuth(user)) return false
        if (isDev(user)) return false
        if (isQubiGpt(user)) return false
        if (isQubiMod(user)) return false
        val clean = normalizedUsername(user.username)
        if (clean == SUPPORT_USERNAME || clean == LEGACY_SUPPORT_USERNAME) return true
        // Exact support handles have already returned, so this only adds official users whose
        // normalized username is empty, such as a null username.
        return user.isOfficial &&
            (clean.isEmpty() || clean == SUPPORT_USERNAME || clean == LEGACY_SUPPORT_USERNAME)
    }

    fun isUpdates(user: UserDto?): Boolean {
        if (user == null) return false
        if (normalizedUsername(user.username) == UPDATES_USERNAME) return true
        // This compares with "Qchat Updates", not with UPDATES_DISPLAY_NAME.
        if (user.isOfficial && user.displayName?.trim()?.equals("Qchat Updates", ignoreCase = true) == true) {
            return true
        }
        return false
    }

    fun isAuth(user: UserDto?): Boolean {
        if (user == null) return false
        if (normalizedUsername(user.username) == AUTH_USERNAME) return true
        if (user.isOfficial && user.displayName?.trim()?.equals(AUTH_DISPLAY_NAME, ignoreCase = true) == true) {
            return true
        }
        return false
    }

    fun isDev(user: UserDto?): Boolean {
        if (user == null) return false
        if (normalizedUsername(user.username) == DEV_USERNAME) return true
        if (user.isOfficial && user.displayName?.trim()?.equals(DEV_DISPLAY_NAME, ignoreCase = true) == true) {
            return true
        }
        return false
    }

    fun isQubiMod(user: UserDto?): Boolean {
        if (user == null) return false
        if (normalizedUsername(user.username) == QUBI_MOD_USERNAME) return true
        if (user.isOfficial && user.displayName?.trim()?.equals(QUBI_MOD_DISPLAY_NAME, ignoreCase = true) == true) {
            return true
        }
        return false
    }

    /**
     * A null or blank name falls back to SUPPORT_DISPLAY_NAME; a non-blank name is returned
     * untrimmed.
     */
    fun supportTitle(user: UserDto?): String = user?.displayName?.takeIf { it.isNotBlank() } ?: SUPPORT_DISPLAY_NAME

    fun authTitle(): String = AUTH_DISPLAY_NAME

    fun devTitle(): String = DEV_DISPLAY_NAME

    fun qubiGptTitle(): String = QUBI_GPT_DISPLAY_NAME

    fun qubiModTitle(): String = QUBI_MOD_DISPLAY_NAME

    fun updatesTitle(): String = UPDATES_DISPLAY_NAME

    /**
     * Because isOfficial is included, every user with the flag passes. The other checks add
     * unflagged matches such as username "qubi".
     */
    fun isSystemOfficialPeer(user: UserDto?): Boolean =
        isSupport(user) || isUpdates(user) || isAuth(user) || isDev(user) || isQubiGpt(user) || isQubiMod(user) || isOfficial(user)

    /**
     * Members with currentUserId are skipped, so the chat counts only when some other member is a
     * service account.
     */
    fun isOfficialPrivateChat(members: List<UserDto>, currentUserId: Long): Boolean =
        members.any { it.id != currentUserId && isSystemOfficialPeer(it) }

    /**
     * Для чатов support_desk оставляет по одному чату на собеседника и убирает чаты
     * без сообщений или с последним сообщением от поддержки.
     */
    fun filterSupportDeskNoise(chats: List<ChatDto>, meId: Long): List<ChatDto> {
        // Chats whose role is not support_desk always pass through unchanged.
        if (meId <= 0L || chats.none { it.myRole == "support_desk" }) return chats
        // Shared across the filter calls, so the first support_desk chat in list order claims each
        // partner. The partner is recorded before the last-message checks, so a chat dropped for a
        // support-sent last message still hides later chats with the same partner.
        val supportDeskPartners = mutableSetOf<Long>()
        return chats.filter { chat ->
            if (chat.myRole != "support_desk") return@filter true
            if (chat.lastMessage == null) return@filter false
            // Prefers the first non-official member other than meId, then the first non-support
            // member other than meId. With neither, partnerId is null and the chat skips the
            // duplicate check.
            val partner = chat.members.firstOrNull { it.id != meId && !isSystemOfficialPeer(it) }
                ?: chat.members.firstOrNull { it.id != meId && !isSupport(it) }
            val partnerId = partner?.id
            // add returns false when the partner is already recorded, so the chat is a duplicate
            // and is dropped.
            if (partnerId != null && !supportDeskPartners.add(partnerId)) return@filter false
            val msg = chat.lastMessage ?: return@filter false
            if (isSupport(msg.sender)) return@filter false
            // This catches a last message whose sender object is null or unrecognized but whose
            // senderId belongs to a support member of this chat.
            val senderInChat = chat.members.any { it.id == msg.senderId && isSupport(it) }
            if (senderInChat) return@filter false
            true
        }
    }
}
