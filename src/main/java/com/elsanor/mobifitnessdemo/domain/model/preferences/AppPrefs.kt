/*
 * Keeps the workout alert and reminder settings in SharedPreferences. Every getter reads the
 * stored value, so a change shows at once; setters use apply, which updates memory at once and
 * writes the file in the background.
 */
package com.elsanor.mobifitnessdemo.domain.model.preferences

import android.content.SharedPreferences
import com.elsanor.mobifitnessdemo.domain.model.entity.NotifyAboutWorkoutDayType

class AppPrefs(private val prefs: SharedPreferences) {
    /**
     * An index into NotifyBeforeWorkoutTime; 0, no reminder, until set.
     */
    var notifyBeforeWorkoutInterval: Int
        get() = prefs.getInt("reminder_interval", 0)
        set(value) = prefs.edit().putInt("reminder_interval", value).apply()

    var notifyAboutWorkoutEnabled: Boolean
        get() = prefs.getBoolean("workout_alert", false)
        set(value) = prefs.edit().putBoolean("workout_alert", value).apply()

    /**
     * One of NotifyAboutWorkoutDayType's values; SAME_DAY until set.
     */
    var notifyAboutTomorrowWorkout: Int
        get() = prefs.getInt("workout_alert_day", NotifyAboutWorkoutDayType.SAME_DAY)
        set(value) = prefs.edit().putInt("workout_alert_day", value).apply()

    // UTC millis, of which only the hour and minute count; 09:00 until set.
    var notifyAboutWorkoutTime: Long
        get() = prefs.getLong("workout_alert_time", 9 * 3_600_000L)
        set(value) = prefs.edit().putLong("workout_alert_time", value).apply()
}
