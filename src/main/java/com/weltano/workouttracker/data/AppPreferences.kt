package com.weltano.workouttracker.data

import android.content.Context
import java.util.UUID

/**
 * No server address is built in: the user sets it in Settings.
 */
class AppPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /** Made on first use, then kept. */
    val deviceId: String
        get() = preferences.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceId", it).apply() }

    var syncCursor: Long
        get() = preferences.getLong("syncCursor", 0L)
        set(value) = preferences.edit().putLong("syncCursor", value).apply()

    var serverUrl: String
        get() = preferences.getString("serverUrl", "").orEmpty()
        set(value) = preferences.edit().putString("serverUrl", value).apply()

    var apiToken: String
        get() = preferences.getString("apiToken", "").orEmpty()
        set(value) = preferences.edit().putString("apiToken", value).apply()

    var lastSyncAt: Long
        get() = preferences.getLong("lastSyncAt", 0L)
        set(value) = preferences.edit().putLong("lastSyncAt", value).apply()
}
