/*
 * Maps each LegalDoc to a title and an ordered list of heading-and-body sections kept as in-app
 * text. The screen destructures that pair and draws each section as a bold heading over a padded
 * body, inside a scrolling column under a top bar with a back arrow.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Title and sections (heading to body) of each legal document; the app ships them as text. */
private fun legalText(doc: LegalDoc): Pair<String, List<Pair<String, String>>> = when (doc) {
    // As an expression, this when must cover every LegalDoc, so adding a document means adding a
    // branch here. The list order is the order the sections appear on screen.
    LegalDoc.Privacy -> "Политика конфиденциальности" to listOf(
        "Какие данные мы храним" to "Email, имя, username, аватар и другие поля профиля, а также сообщения и медиа, которые вы отправляете.",
        "Зачем" to "Чтобы доставлять сообщения, показывать профиль собеседникам и синхронизировать чаты между устройствами.",
        "Кто видит" to "Видимость онлайна, последнего визита, аватара и подарков задаётся в разделе «Конфиденциальность».",
        "Удаление" to "Аккаунт и связанные с ним данные удаляются в «Настройки → Удалить аккаунт».",
    )
    // The terms text has the same shape: a title, then heading-to-body pairs.
    LegalDoc.Terms -> "Условия использования" to listOf(
        "Аккаунт" to "Вы отвечаете за сохранность пароля и за действия, совершённые с вашего аккаунта.",
        "Поведение" to "Запрещены спам, мошенничество и материалы, нарушающие закон. Нарушителей блокируют модераторы.",
        "Платные функции" to "Звёзды и оформление профиля покупаются внутри приложения и остаются на вашем аккаунте.",
        "Изменения" to "Условия могут обновляться; продолжая пользоваться приложением, вы принимаете новую редакцию.",
    )
}

/** Shows one legal document ([LegalDoc.Privacy] or [LegalDoc.Terms]) with a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(doc: LegalDoc, onBack: () -> Unit) {
    // Rebuilt on every recomposition. That is cheap, because it only assembles constant strings.
    val (title, sections) = legalText(doc)
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            // Each pair is drawn as heading then body. The body's 12dp bottom padding is the gap
            // between sections.
            sections.forEach { (heading, body) ->
                Text(heading, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // The 4dp top padding keeps the body close under its own heading.
                Text(body, Modifier.padding(top = 4.dp, bottom = 12.dp))
            }
        }
    }
}
