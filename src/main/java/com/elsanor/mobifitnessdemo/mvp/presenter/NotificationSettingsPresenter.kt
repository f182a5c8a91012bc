/*
 * What the settings screen asks of its presenter: load the model, then one call per control, each
 * with the value the control chose.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter

import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.mvp.Presenter
import com.elsanor.mobifitnessdemo.mvp.view.NotificationSettingsView

interface NotificationSettingsPresenter : Presenter<NotificationSettingsView> {
    fun loadData()
    fun setNotificationType(type: NotificationType)
    fun setNotifyBeforeWorkoutIntervalType(intervalType: Int)
    fun notifyAboutWorkoutEnabled(enabled: Boolean)
    fun notifyAboutWorkoutDayType(dayType: Int)
    /**
     * A null hour or minute leaves that part unchanged; the screen sends one at a time.
     */
    fun notifyAboutWorkoutTime(hours: Int?, minutes: Int?)
}
