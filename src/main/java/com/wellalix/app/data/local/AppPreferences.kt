package com.wellalix.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields a single DataStore for the qchat_settings file.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "qchat_settings")
