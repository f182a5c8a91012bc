/*
 * Loads account settings into a view model, sends the user's edits back to the view and, after a
 * short pause, saves them to AppPrefs and reschedules notifications. Edits go into changesSubject.
 * Its pipeline first forwards each model to modelSubject, which drives the view while attached,
 * and then drops repeats and debounces before applyModel runs. loadedModel is shared by both
 * paths: it holds the last model seen, and validTime reads it for time bounds.
 */
package com.elsanor.mobifitnessdemo.mvp.presenter.impl

import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.domain.model.dto.AccountSettings
import com.elsanor.mobifitnessdemo.domain.model.entity.NotifyAboutWorkoutDayType
import com.elsanor.mobifitnessdemo.domain.model.entity.NotifyBeforeWorkoutTime
import com.elsanor.mobifitnessdemo.domain.model.logic.AccountLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.NotificationLogic
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.handleThreads
import com.elsanor.mobifitnessdemo.domain.model.logic.impl.update
import com.elsanor.mobifitnessdemo.domain.model.preferences.AppPrefs
import com.elsanor.mobifitnessdemo.domain.model.preferences.CustomerProperties
import com.elsanor.mobifitnessdemo.mvp.BaseAppPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.NotificationSettingsPresenter
import com.elsanor.mobifitnessdemo.mvp.view.NotificationSettingsView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.NotificationSettingsViewModel

import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import rx.Subscription
import rx.subjects.BehaviorSubject

class NotificationSettingsPresenterImpl(
    accountLogic: AccountLogic,
    private val appPrefs: AppPrefs,
    private val customerProperties: CustomerProperties,
    private val notificationLogic: NotificationLogic
) : BaseAppPresenter<NotificationSettingsView>(accountLogic),
    NotificationSettingsPresenter {

    /**
     * Seeded with EMPTY, so a view attached before loading finishes gets EMPTY first; later
     * subscribers receive the latest model replayed.
     */
    private val modelSubject = BehaviorSubject.create<NotificationSettingsViewModel>(NotificationSettingsViewModel.EMPTY)
    private val changesSubject = BehaviorSubject.create<NotificationSettingsViewModel>()

    private var modelSubscription: Subscription? = null
    /**
     * Stays null until loadData emits, and validTime rejects every time edit until then.
     */
    private var loadedModel: NotificationSettingsViewModel? = null

    init {
        // The view update comes before the filter, so repeats still reach the view but are not
        // saved. loadedModel is set before the debounce, so an identical later model is dropped
        // even if the earlier one is still waiting. If several edits arrive within 100 ms, only
        // the last one is applied.
        changesSubject.doOnNext { modelSubject.onNext(it) }
                .filter { it != loadedModel }
                .doOnNext { loadedModel = it }
                .debounce(100, TimeUnit.MILLISECONDS)
                .doOnNext { applyModel(it) }
                .handleThreads()
                .subscribe(PresenterRxObserver())
    }

    override fun onViewDetached() {
        super.onViewDetached()
        // Only the view subscription ends here; the changes pipeline from init stays subscribed.
        modelSubscription?.unsubscribe()
        modelSubscription = null
    }

    override fun onViewAttached() {
        super.onViewAttached()
        // Because modelSubject is a BehaviorSubject, a reattached view gets the current model at
        // once.
        modelSubscription = modelSubject.handleThreads()
                .doOnNext { view?.onDataLoaded(it) }
                .subscribe(PresenterRxObserver())
    }

    private fun applyModel(model: NotificationSettingsViewModel) {
        // Keeps the stored date in UTC and replaces only the hour and minute.
        val time = prefNotifyTime.withHourOfDay(model.notifyAboutWorkoutTimeHours)
                .withMinuteOfHour(model.notifyAboutWorkoutTimeMinutes)

        appPrefs.notifyBeforeWorkoutInterval = model.notifyBeforeWorkoutInterval
        appPrefs.notifyAboutWorkoutEnabled = model.notifyAboutWorkoutEnabled
        appPrefs.notifyAboutTomorrowWorkout = model.notifyAboutWorkoutDayType
        appPrefs.notifyAboutWorkoutTime = time.millis

        // The type is set before both schedule calls so they use the new value.
        notificationLogic.notificationType = model.notificationType
        notificationLogic.scheduleSameDayNotifications()
        notificationLogic.scheduleReminderNotifications()
    }

    override fun loadData() {
        accountLogic.getSettingsDbFirst()
                .map { createViewModel(it) }
                .doOnNext { loadedModel = it }
                .doOnNext(changesSubject::onNext)
                .handleThreads()
                .subscribe(PresenterRxObserver())
    }

    private fun createViewModel(settings: AccountSettings): NotificationSettingsViewModel {
        // Read once so the hour and minute come from the same DateTime.
        val prefNotifyTime = prefNotifyTime
        return NotificationSettingsViewModel(
            customerProperties.isNotificationsScheduleEnabled,
            settings.notificationType,
            appPrefs.notifyBeforeWorkoutInterval,
            appPrefs.notifyAboutWorkoutEnabled,
            appPrefs.notifyAboutTomorrowWorkout,
            prefNotifyTime.hourOfDay,
            prefNotifyTime.minuteOfHour
        )
    }

    private val prefNotifyTime: DateTime
        get() = DateTime(appPrefs.notifyAboutWorkoutTime, DateTimeZone.UTC)

    override fun setNotificationType(type: NotificationType) = changesSubject.update { setNotificationTypeUpdate(type) }
    override fun setNotifyBeforeWorkoutIntervalType(intervalType: Int) {
        // Invalid interval types are ignored without any feedback.
        if (!NotifyBeforeWorkoutTime.isValidIntervalType(intervalType)) {
            return
        }
        changesSubject.update { beforeWorkoutIntervalTypeUpdate(intervalType) }
    }

    override fun notifyAboutWorkoutEnabled(enabled: Boolean) = changesSubject.update { workoutEnabledUpdate(enabled) }
    override fun notifyAboutWorkoutDayType(dayType: Int) {
        if (!NotifyAboutWorkoutDayType.isValidWorkoutDayType(dayType)) {
            return
        }
        changesSubject.update { workoutDayTypeUpdate(dayType) }
    }

    override fun notifyAboutWorkoutTime(hours: Int?, minutes: Int?) {
        if (!validTime(hours, minutes)) {
            return
        }
        changesSubject.update { workoutTimeUpdate(hours, minutes) }
    }

    private fun validTime(hours: Int?, minutes: Int?): Boolean {
        // A null hours or minutes value passes; any value present must fall within the loaded
        // model's inclusive bounds.
        with(loadedModel ?: return false) {
            return (hours == null || hours >= timeHoursMin && hours <= timeHoursMax) &&
                    (minutes == null || minutes >= timeMinutesMin && minutes <= timeMinutesMax)
        }
    }
}
