package com.elsanor.mobifitnessdemo.domain.model.preferences

import android.content.SharedPreferences

/**
 * Reads whether the notification schedule section is shown; true until stored otherwise.
 */
class CustomerProperties(private val prefs: SharedPreferences) {
    val isNotificationsScheduleEnabled: Boolean
        get() = prefs.getBoolean("notifications_schedule_enabled", true)
}
