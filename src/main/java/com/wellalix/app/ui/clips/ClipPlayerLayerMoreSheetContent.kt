/*
 * Builds the content of the player's "more" sheet: a bold header followed by rows for quality,
 * playback speed, description and minimize. Each row gets its own click object, built from the
 * callbacks and shared Compose states that row needs. Three of the four receive showMoreSheet; the
 * speed row receives only onCycleSpeed.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.ClipItemDto

internal class ClipPlayerLayerMoreSheetContent(
    private val onQualityClick: () -> Unit,
    private val playbackRate: Float,
    private val onCycleSpeed: () -> Unit,
    private val onMinimize: (ClipItemDto) -> Unit,
    private val moreClip: ClipItemDto,
    private val showMoreSheet: MutableState<Boolean>,
    private val descInitialTab: MutableIntState,
    private val showDesc: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 20.dp),
        ) {
            Text(
                "Ещё",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            )
            YtMoreSheetRow(Icons.Filled.Settings, "Качество", QualityMenuClick(onQualityClick, showMoreSheet))
            // The label shows the playbackRate captured when this instance was built, so a changed
            // rate appears only after a new instance is created.
            YtMoreSheetRow(Icons.Filled.Speed, "Скорость ${formatYtPlaybackRate(playbackRate)}", SpeedMenuClick(onCycleSpeed))
            YtMoreSheetRow(Icons.Filled.Info, "Описание", DescriptionMenuClick(showMoreSheet, descInitialTab, showDesc))
            YtMoreSheetRow(Icons.Filled.KeyboardArrowDown, "Свернуть", MinimizeMenuClick(onMinimize, moreClip, showMoreSheet))
        }
    }
}
