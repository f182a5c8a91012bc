/*
 * Sets the workout alarms. Each schedule call cancels the alarms it set before, fetches the booked
 * workouts and sets one RTC_WAKEUP alarm per workout whose alert time is still ahead;
 * WorkoutAlarmReceiver gets the title and start. Same-day alerts use request codes from 1000 and
 * reminders from 2000, so each set is cancelled on its own. Every call, including reading or
 * writing notificationType, blocks on the server.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic.impl

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.elsanor.mobifitnessdemo.api.ClubApi
import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.domain.model.entity.NotifyAboutWorkoutDayType
import com.elsanor.mobifitnessdemo.domain.model.entity.NotifyBeforeWorkoutTime
import com.elsanor.mobifitnessdemo.domain.model.logic.NotificationLogic
import com.elsanor.mobifitnessdemo.domain.model.preferences.AppPrefs
import com.elsanor.mobifitnessdemo.ui.WorkoutAlarmReceiver
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class NotificationLogicImpl(private val context: Context, private val api: ClubApi, private val appPrefs: AppPrefs) : NotificationLogic {

    /**
     * Each read and each write goes to the server; nothing is cached here.
     */
    override var notificationType: NotificationType
        get() = api.getAccountSettings().notificationType
        set(value) = api.setNotificationType(value)

    override fun scheduleSameDayNotifications() {
        // The hour and minute are kept in UTC and stand for the local time of the alert.
        val time = DateTime(appPrefs.notifyAboutWorkoutTime, DateTimeZone.UTC)
        // Any stored value other than DAY_BEFORE counts as the same day.
        val daysBefore = if (appPrefs.notifyAboutTomorrowWorkout == NotifyAboutWorkoutDayType.DAY_BEFORE) 1 else 0
        // Take a workout at 18:30 local on the 5th, with DAY_BEFORE and the default time: the
        // alert is at 09:00 local on the 4th. With the alert disabled every time is null, so the
        // call only cancels the old alarms.
        schedule(1000) { start ->
            DateTime(start).minusDays(daysBefore).withTime(time.hourOfDay, time.minuteOfHour, 0, 0).millis.takeIf { appPrefs.notifyAboutWorkoutEnabled }
        }
    }

    override fun scheduleReminderNotifications() {
        val minutes = NotifyBeforeWorkoutTime.minutes(appPrefs.notifyBeforeWorkoutInterval)
        // With interval type 2 (30 minutes), a workout starting at t gets an alert at t -
        // 1_800_000 ms. Type 0 sets no alarms and only cancels.
        schedule(2000) { start -> (start - minutes * 60_000L).takeIf { minutes > 0 } }
    }

    // Request codes count up from firstCode, so that the alarms set before are found and cancelled.
    private fun schedule(firstCode: Int, alertTime: (Long) -> Long?) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // FLAG_NO_CREATE returns null at the first code with no live PendingIntent, which ends the
        // scan. Cancelling the PendingIntent itself, not only the alarm, is what makes its code
        // read as free on the next call.
        generateSequence(firstCode) { it + 1 }
            .map { pendingIntent(it, alarmIntent, PendingIntent.FLAG_NO_CREATE) }
            .takeWhile { it != null }
            .forEach { alarmManager.cancel(it); it!!.cancel() }
        // Times not after now are dropped before numbering, so the codes stay contiguous from
        // firstCode, as the scan above needs.
        val now = System.currentTimeMillis()
        api.getBookedWorkouts()
            .mapNotNull { workout -> alertTime(workout.startMillis)?.takeIf { it > now }?.let { workout to it } }
            .forEachIndexed { index, (workout, time) ->
                val intent = alarmIntent.putExtra("title", workout.title).putExtra("start", workout.startMillis)
                // The Intents differ only in extras, which PendingIntent matching ignores, so the
                // request code alone tells the alarms apart.
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent(firstCode + index, intent, 0))
            }
    }

    private val alarmIntent get() = Intent(context, WorkoutAlarmReceiver::class.java)

    /**
     * Every PendingIntent here is immutable, including those looked up with FLAG_NO_CREATE, so
     * lookups match the ones that were set.
     */
    private fun pendingIntent(code: Int, intent: Intent, flags: Int) =
        PendingIntent.getBroadcast(context, code, intent, flags or PendingIntent.FLAG_IMMUTABLE)
}
