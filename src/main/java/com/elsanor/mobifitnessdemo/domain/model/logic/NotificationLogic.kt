/*
 * Reads and sets the customer's notification channel, and schedules workout alerts and reminders
 * from the booked workouts.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic

import com.elsanor.mobifitnessdemo.api.models.NotificationType

interface NotificationLogic {
    var notificationType: NotificationType
    fun scheduleSameDayNotifications()
    fun scheduleReminderNotifications()
}
