/*
 * Turns an alarm broadcast into a notification: it registers a channel named after the app, then
 * posts a notification titled by the "title" extra, with the "start" extra's millis shown as day,
 * month and time.
 */
package com.elsanor.mobifitnessdemo.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elsanor.mobifitnessdemo.R
import org.joda.time.DateTime

// Posts the workout's notification when its alarm fires.
class WorkoutAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = context.getString(R.string.app_name)
        manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(DateTime(intent.getLongExtra("start", 0)).toString("dd.MM HH:mm"))
            .build()
        // The id is the start in whole minutes, so alarms for the same minute share one
        // notification; a missing start gives id 0.
        manager.notify((intent.getLongExtra("start", 0) / 60_000).toInt(), notification)
    }
}
