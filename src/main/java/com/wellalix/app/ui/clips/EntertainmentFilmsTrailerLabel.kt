/*
 * A row label for the trailer button that picks one of three fixed texts from whether a trailer
 * exists and the film's type.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class EntertainmentFilmsTrailerLabel(
    private val trailer: String?,
    private val d: FilmUi
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = (
                if (!trailer.isNullOrBlank()) {
                    "▶ ${if (d.type == "series") "\u0422\u0440\u0435\u0439\u043b\u0435\u0440 \u0441\u0435\u0440\u0438\u0430\u043b\u0430" else "\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0442\u0440\u0435\u0439\u043b\u0435\u0440"}"
                } else {
                    "\u0422\u0440\u0435\u0439\u043b\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d"
                }
            ),
            color = Color(0xFF0B1220),
            fontWeight = FontWeight.ExtraBold
        )
    }
}
