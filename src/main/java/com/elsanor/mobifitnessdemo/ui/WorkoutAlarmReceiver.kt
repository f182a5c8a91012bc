package com.elsanor.mobifitnessdemo.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.models.Workout
import org.joda.time.DateTime

// Posts the workout's notification when its alarm fires.
class WorkoutAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = context.getString(R.string.workouts)
        manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(DateTime(intent.getLongExtra("start", 0)).toString("dd.MM HH:mm"))
            .build()
        manager.notify(intent.getIntExtra("code", 0), notification)
    }

    companion object {
        fun intent(context: Context, workout: Workout, code: Int): Intent = Intent(context, WorkoutAlarmReceiver::class.java)
            .putExtra("title", workout.title)
            .putExtra("start", workout.startMillis)
            .putExtra("code", code)
    }
}
