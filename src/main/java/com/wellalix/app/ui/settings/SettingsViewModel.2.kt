package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.local.AppPreferences
import kotlinx.coroutines.launch

// Holds the preferences handle and the functions that launch saves for chat wallpaper,
// chat list, swipe action, night schedule and accent colour.
class SettingsViewModel(private val prefs: AppPreferences) : ViewModel() {

    /**
     * Each setter returns the launched Job and passes its value through unchecked; the save runs
     * in viewModelScope, so it is cancelled if this ViewModel is cleared before the write
     * finishes.
     */
    fun setNightScheduleEnabled(enabled: Boolean) = viewModelScope.launch { prefs.setNightScheduleEnabled(enabled) }
    /**
     * Both bounds go in one call rather than two separate launches.
     */
    fun setNightScheduleHours(startMinutes: Int, endMinutes: Int) = viewModelScope.launch { prefs.setNightScheduleHours(startMinutes, endMinutes) }
    fun setAccentColor(argb: Int) = viewModelScope.launch { prefs.setAccentColorArgb(argb) }

    fun setChatWallpaperMode(mode: Int) = viewModelScope.launch { prefs.setChatWallpaperMode(mode) }
    fun setChatWallpaperColor(argb: Int) = viewModelScope.launch { prefs.setChatWallpaperColor(argb) }
    fun setChatWallpaperPath(path: String) = viewModelScope.launch { prefs.setChatWallpaperPath(path) }

    fun setChatListLines(lines: Int) = viewModelScope.launch { prefs.setChatListLines(lines) }

    fun setChatSwipeAction(action: Int) = viewModelScope.launch { prefs.setChatSwipeAction(action) }
}
