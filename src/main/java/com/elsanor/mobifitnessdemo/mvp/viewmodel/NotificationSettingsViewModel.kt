/*
 * Immutable state of the notification settings screen; each update returns a copy with one field
 * changed, and the screen redraws from it. The interval and day type are the indexes of the
 * screen's radio buttons.
 */
package com.elsanor.mobifitnessdemo.mvp.viewmodel

import com.elsanor.mobifitnessdemo.api.models.NotificationType

data class NotificationSettingsViewModel(
    val isNotificationsScheduleEnabled: Boolean,
    val notificationType: NotificationType,
    val notifyBeforeWorkoutInterval: Int,
    val notifyAboutWorkoutEnabled: Boolean,
    val notifyAboutWorkoutDayType: Int,
    val notifyAboutWorkoutTimeHours: Int,
    val notifyAboutWorkoutTimeMinutes: Int
) {
    /**
     * Bounds of the hour and minute pickers; the activity sets these before the value.
     */
    val timeHoursMin = 0
    val timeHoursMax = 23
    val timeMinutesMin = 0
    val timeMinutesMax = 59

    fun setNotificationTypeUpdate(type: NotificationType) = copy(notificationType = type)

    fun beforeWorkoutIntervalTypeUpdate(intervalType: Int) = copy(notifyBeforeWorkoutInterval = intervalType)

    fun workoutEnabledUpdate(enabled: Boolean) = copy(notifyAboutWorkoutEnabled = enabled)

    fun workoutDayTypeUpdate(dayType: Int) = copy(notifyAboutWorkoutDayType = dayType)

    // A null hour or minute keeps the current one.
    fun workoutTimeUpdate(hours: Int?, minutes: Int?) = copy(
        notifyAboutWorkoutTimeHours = hours ?: notifyAboutWorkoutTimeHours,
        notifyAboutWorkoutTimeMinutes = minutes ?: notifyAboutWorkoutTimeMinutes
    )

    companion object {
        // Notifications off, schedule hidden, type NONE, and the time at 00:00.
        val EMPTY = NotificationSettingsViewModel(false, NotificationType.NONE, 0, false, 0, 0, 0)
    }
}
