package com.wellalix.app.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

import com.wellalix.app.data.local.AppLanguage

import java.util.Locale

/**
 * Видимые пользователю строки для вкладок, экранов «Чаты» и «Настройки» на выбранном языке.
 */
data class L10n(
    val isEnglish: Boolean,
    // Вкладки
    val tabChats: String,
    val tabContacts: String,
    val tabClips: String,
    val tabQpay: String,
    val tabCalls: String,
    val tabSettings: String,
    val tabProfile: String,
    // Настройки
    val settingsTitle: String,
    val sectionAccount: String,
    val sectionChats: String,
    val sectionDevice: String,
    val sectionOther: String,
    val editProfile: String,
    val privacySecurity: String,
    val chatSettings: String,
    val notifications: String,
    val theme: String,
    val dataStorage: String,
    val appLock: String,
    val language: String,
    val sessions: String,
    val about: String,
    val logout: String,
    // Выход и общие кнопки
    val logoutConfirmTitle: String,
    val cancel: String,
    val ok: String,
    val back: String,
    val userFallback: String,
    // Поддержка
    val contactSupport: String,
    val contactSupportSubtitle: String,
    val supportOpening: String,
    val supportOpenError: String,
    val supportInbox: String,
    val supportInboxSubtitle: String,
    val supportInboxHintTitle: String,
    val supportInboxHintBody: String,
    val gotIt: String,
    // Выбор языка
    val languageTitle: String,
    val languagePickHeader: String,
    val languageAppliedHint: String,
    val langSystem: String,
    val langRu: String,
    val langEn: String,
    // Чаты
    val favorites: String,
    val findPeople: String,
    val createGroup: String,
    val createChannel: String,
    val newFolder: String,
    val noChats: String,
    val privateChat: String,
    val group: String,
    val channel: String,
    val all: String,
    val menu: String,
    val save: String,
    val create: String,
    val renameFolder: String,
    val editFolderChats: String,
    val folderName: String,
    val removeFromFolder: String,
    val deleteFolder: String,
    val searchChats: String,
    val deleteChatTitle: String,
    val deleteForMe: String,
    val chatsCount: String,
    // Fields of the second table (tabs, settings, support, chat list)
    val tabEntertainment: String,
    val tabWallet: String,
    val settings: String,
    val account: String,
    val chats: String,
    val device: String,
    val more: String,
    val privacy: String,
    val appearance: String,
    val devicesSessions: String,
    val logoutConfirm: String,
    val user: String,
    val supportHandle: String,
    val supportOpenFailed: String,
    val supportInboxTitle: String,
    val supportInboxToast: String,
    val supportInboxSheetTitle: String,
    val supportInboxSheetBody: String,
    val supportInboxOk: String,
    val chooseLanguage: String,
    val chooseLanguageHint: String,
    val newGroup: String,
    val newChannel: String,
    val privateChatType: String,
    val groupType: String,
    val channelType: String,
    val allChats: String,
    val editChats: String,
    val name: String,
    val delete: String,
    val chatsWord: String,
    // Read by the settings screens (PIN, app lock, blocked users)
    val cdBack: String,
    val btnSave: String,
    val btnCancel: String,
    val btnSetPin: String,
    val btnChangePin: String,
    val btnUnblock: String,
    val fieldNewPin: String,
    val fieldConfirmPin: String,
    val blockedUsersScreenTitle: String,
    val appLockedUseBio: String,
    val appLockTitle: String,
    val appLockedUnlockBtn: String,
    val languageScreenTitle: String,
    val cdSelected: String,
)

/**
 * Every L10n field lacks a default, so a field added to the class will not compile until both Ru
 * and En set it. Named arguments make their order free, which is why chatsWord can sit early.
 */
private val Ru = L10n(
    isEnglish = false,
    tabChats = "Чаты",
    tabContacts = "Контакты",
    tabEntertainment = "Развлечения",
    tabWallet = "QPay",
    tabCalls = "Звонки",
    tabSettings = "Настройки",
    tabProfile = "Профиль",
    chatsWord = "чатов",
    settings = "Настройки",
    account = "Аккаунт",
    chats = "Чаты",
    device = "Устройство",
    more = "Прочее",
    editProfile = "Редактировать профиль",
    privacy = "Приватность и безопасность",
    chatSettings = "Настройки чатов",
    notifications = "Уведомления",
    appearance = "Тема оформления",
    dataStorage = "Данные и память",
    appLock = "Блокировка приложения",
    language = "Язык",
    devicesSessions = "Устройства и сессии",
    about = "О приложении",
    logout = "Выйти",
    logoutConfirm = "Выйти из аккаунта?",
    cancel = "Отмена",
    ok = "ОК",
    back = "Назад",
    user = "Пользователь",
    contactSupport = "Связь с поддержкой",
    supportHandle = "@nimbus_support",
    supportOpening = "Открываем чат…",
    supportOpenFailed = "Не удалось открыть поддержку. Проверьте сеть и попробуйте снова.",
    supportInboxTitle = "Входящие поддержки",
    supportInboxToast = "Ответы — во вкладке «Чаты»",
    supportInboxSheetTitle = "Входящие поддержки",
    supportInboxSheetBody =
        "Сообщения пользователей в «Nimbus Поддержка» приходят в ваш список чатов (имя человека, не «поддержка»). " +
            "Откройте чат и отвечайте как обычно — ответ уйдёт от имени официальной поддержки.",
    supportInboxOk = "Понятно",
    chooseLanguage = "Язык / Language",
    chooseLanguageHint = "Выберите язык интерфейса",
    languageAppliedHint = "Язык применяется сразу.",
    langSystem = "Как в системе",
    langRu = "Русский",
    langEn = "English",
    favorites = "Избранное",
    findPeople = "Найти людей",
    newGroup = "Создать группу",
    newChannel = "Создать канал",
    newFolder = "Новая папка",
    noChats = "Нет чатов",
    privateChatType = "Личный чат",
    groupType = "Группа",
    channelType = "Канал",
    allChats = "Все",
    menu = "Меню",
    save = "Сохранить",
    create = "Создать",
    renameFolder = "Переименовать папку",
    editChats = "Изменить чаты",
    name = "Название",
    removeFromFolder = "Убрать из папки",
    deleteFolder = "Удалить папку",
    searchChats = "Поиск чатов",
    delete = "Удалить",
    deleteForMe = "Только у меня",
    tabClips = "Развлечения",
    tabQpay = "QPay",
    settingsTitle = "Настройки",
    sectionAccount = "Аккаунт",
    sectionChats = "Чаты",
    sectionDevice = "Устройство",
    sectionOther = "Прочее",
    privacySecurity = "Приватность и безопасность",
    theme = "Тема оформления",
    sessions = "Устройства и сессии",
    logoutConfirmTitle = "Выйти из аккаунта?",
    userFallback = "Пользователь",
    contactSupportSubtitle = "@nimbus_support",
    supportOpenError = "Не удалось открыть поддержку. Проверьте сеть и попробуйте снова.",
    supportInbox = "Входящие поддержки",
    supportInboxSubtitle = "Ответы — во вкладке «Чаты»",
    supportInboxHintTitle = "Входящие поддержки",
    supportInboxHintBody =
        "Сообщения пользователей в «Nimbus Поддержка» приходят в ваш список чатов (имя человека, не «поддержка»). " +
            "Откройте чат и отвечайте как обычно — ответ уйдёт от имени официальной поддержки.",
    gotIt = "Понятно",
    languageTitle = "Язык / Language",
    languagePickHeader = "Выберите язык интерфейса",
    createGroup = "Создать группу",
    createChannel = "Создать канал",
    privateChat = "Личный чат",
    group = "Группа",
    channel = "Канал",
    all = "Все",
    editFolderChats = "Изменить чаты",
    folderName = "Название",
    deleteChatTitle = "Удалить чат?",
    chatsCount = "чатов",
    cdBack = "Назад",
    btnSave = "Сохранить",
    btnCancel = "Отмена",
    btnSetPin = "Установить PIN",
    btnChangePin = "Сменить PIN",
    btnUnblock = "Разблокировать",
    fieldNewPin = "Новый PIN",
    fieldConfirmPin = "Повторите PIN",
    blockedUsersScreenTitle = "Заблокированные",
    appLockedUseBio = "Войти по биометрии",
    appLockTitle = "Блокировка приложения",
    appLockedUnlockBtn = "Разблокировать",
    languageScreenTitle = "Язык",
    cdSelected = "Выбрано",
)

/**
 * langRu and langEn match the Ru table, so each language is listed in its own script whichever UI
 * language is active. tabWallet and supportHandle are also identical across both tables.
 */
private val En = L10n(
    isEnglish = true,
    tabChats = "Chats",
    tabContacts = "Contacts",
    tabEntertainment = "Fun",
    tabWallet = "QPay",
    tabCalls = "Calls",
    tabSettings = "Settings",
    tabProfile = "Profile",
    chatsWord = "chats",
    settings = "Settings",
    account = "Account",
    chats = "Chats",
    device = "Device",
    more = "More",
    editProfile = "Edit profile",
    privacy = "Privacy and security",
    chatSettings = "Chat settings",
    notifications = "Notifications",
    appearance = "Appearance",
    dataStorage = "Data and storage",
    appLock = "App lock",
    language = "Language",
    devicesSessions = "Devices and sessions",
    about = "About",
    logout = "Log out",
    logoutConfirm = "Log out of your account?",
    cancel = "Cancel",
    ok = "OK",
    back = "Back",
    user = "User",
    contactSupport = "Contact support",
    supportHandle = "@nimbus_support",
    supportOpening = "Opening chat…",
    supportOpenFailed = "Couldn’t open support. Check your connection and try again.",
    supportInboxTitle = "Support inbox",
    supportInboxToast = "Replies appear in Chats",
    supportInboxSheetTitle = "Support inbox",
    supportInboxSheetBody =
        "User messages to Nimbus Support appear in your chat list under the person’s name. " +
            "Open the chat and reply as usual — your reply is sent as official support.",
    supportInboxOk = "Got it",
    chooseLanguage = "Language",
    chooseLanguageHint = "Choose interface language",
    languageAppliedHint = "Language is applied immediately.",
    langSystem = "System default",
    langRu = "Русский",
    langEn = "English",
    favorites = "Favorites",
    findPeople = "Find people",
    newGroup = "New group",
    newChannel = "New channel",
    newFolder = "New folder",
    noChats = "No chats yet",
    privateChatType = "Private chat",
    groupType = "Group",
    channelType = "Channel",
    allChats = "All",
    menu = "Menu",
    save = "Save",
    create = "Create",
    renameFolder = "Rename folder",
    editChats = "Edit chats",
    name = "Name",
    removeFromFolder = "Remove from folder",
    deleteFolder = "Delete folder",
    searchChats = "Search chats",
    delete = "Delete",
    deleteForMe = "Delete for me",
    tabClips = "Fun",
    tabQpay = "QPay",
    settingsTitle = "Settings",
    sectionAccount = "Account",
    sectionChats = "Chats",
    sectionDevice = "Device",
    sectionOther = "More",
    privacySecurity = "Privacy and security",
    theme = "Appearance",
    sessions = "Devices and sessions",
    logoutConfirmTitle = "Log out of your account?",
    userFallback = "User",
    contactSupportSubtitle = "@nimbus_support",
    supportOpenError = "Couldn’t open support. Check your connection and try again.",
    supportInbox = "Support inbox",
    supportInboxSubtitle = "Replies appear in Chats",
    supportInboxHintTitle = "Support inbox",
    supportInboxHintBody =
        "User messages to Nimbus Support appear in your chat list under the person’s name. " +
            "Open the chat and reply as usual — your reply is sent as official support.",
    gotIt = "Got it",
    languageTitle = "Language",
    languagePickHeader = "Choose interface language",
    createGroup = "New group",
    createChannel = "New channel",
    privateChat = "Private chat",
    group = "Group",
    channel = "Channel",
    all = "All",
    editFolderChats = "Edit chats",
    folderName = "Name",
    deleteChatTitle = "Delete chat?",
    chatsCount = "chats",
    cdBack = "Back",
    btnSave = "Save",
    btnCancel = "Cancel",
    btnSetPin = "Set PIN",
    btnChangePin = "Change PIN",
    btnUnblock = "Unblock",
    fieldNewPin = "New PIN",
    fieldConfirmPin = "Confirm PIN",
    blockedUsersScreenTitle = "Blocked users",
    appLockedUseBio = "Use biometrics",
    appLockTitle = "App lock",
    appLockedUnlockBtn = "Unlock",
    languageScreenTitle = "Language",
    cdSelected = "Selected",
)

/** Default until composition is wrapped (should always be overridden at app root). */
val LocalL10n: ProvidableCompositionLocal<L10n> = staticCompositionLocalOf { Ru }

/** Resolve strings for stored preference. SYSTEM follows device locale (en → English, else Russian). */
fun l10nFor(pref: AppLanguage): L10n = when (pref) {
    // This when has no else, so adding an AppLanguage value fails compilation here until it is
    // mapped.
    AppLanguage.RU -> Ru
    AppLanguage.EN -> En
    AppLanguage.SYSTEM -> {
        // Read at call time, not cached. Because ProvideL10n remembers by preference only, a
        // device locale change while SYSTEM stays selected is not picked up until the preference
        // key changes or the composition is recreated.
        val lang = Locale.getDefault().language.lowercase()
        // Only the language code is checked, so "en" with any region maps to English. Every other
        // language, not just Russian, falls back to Russian.
        if (lang.startsWith("en")) En else Ru
    }
}

@Composable
fun ProvideL10n(language: AppLanguage, content: @Composable () -> Unit) {
    // Keyed on the preference so the same L10n instance is reused across recompositions. Providing
    // a static local invalidates everything below it, so this should only happen when the language
    // actually changes.
    val l10n = remember(language) { l10nFor(language) }
    // Because LocalL10n is static, a language switch recomposes the whole content tree rather than
    // tracking individual readers.
    CompositionLocalProvider(LocalL10n provides l10n, content = content)
}

/** Short label for a language preference. */
fun AppLanguage.displayLabel(l10n: L10n): String = when (this) {
    // Labels come from the active L10n, so only "System default" is translated; the two fixed
    // language names read the same in both tables.
    AppLanguage.SYSTEM -> l10n.langSystem
    AppLanguage.RU -> l10n.langRu
    AppLanguage.EN -> l10n.langEn
}
