/*
 * Shows the notification settings and sends each change to the presenter. The radio buttons are
 * built in code from the enum and the string arrays, so a choice's index is the stored value, and
 * onDataLoaded checks buttons by the same index. The presenter holds this view from onStart to
 * onStop.
 */
package com.elsanor.mobifitnessdemo.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import com.elsanor.mobifitnessdemo.App
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.mvp.presenter.NotificationSettingsPresenter
import com.elsanor.mobifitnessdemo.mvp.presenter.impl.NotificationSettingsPresenterImpl
import com.elsanor.mobifitnessdemo.mvp.view.NotificationSettingsView
import com.elsanor.mobifitnessdemo.mvp.viewmodel.NotificationSettingsViewModel

class NotificationSettingsActivity : Activity(), NotificationSettingsView {
    private lateinit var presenter: NotificationSettingsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        val app = application as App
        // A new presenter for each activity instance, built from the App's shared logic and
        // preferences.
        presenter = NotificationSettingsPresenterImpl(app.accountLogic, app.appPrefs, app.customerProperties, app.notificationLogic)
        // Clicks, not checked changes, so that showing a model reports nothing back.
        val types = NotificationType.values()
        addChoices(R.id.types, types.map { it.name }) { presenter.setNotificationType(types[it]) }
        addChoices(R.id.intervals, resources.getStringArray(R.array.reminder_intervals).asList()) { presenter.setNotifyBeforeWorkoutIntervalType(it) }
        // In the order of the day type values.
        addChoices(R.id.dayTypes, resources.getStringArray(R.array.day_types).asList()) { presenter.notifyAboutWorkoutDayType(it) }
        // When the click listener runs, the box has already toggled, so isChecked is the new
        // state.
        findViewById<CheckBox>(R.id.workoutEnabled).setOnClickListener { presenter.notifyAboutWorkoutEnabled((it as CheckBox).isChecked) }
        // Each picker reports only its own part and passes null for the other.
        picker(R.id.hours).setOnValueChangedListener { _, _, value -> presenter.notifyAboutWorkoutTime(value, null) }
        picker(R.id.minutes).setOnValueChangedListener { _, _, value -> presenter.notifyAboutWorkoutTime(null, value) }
        // Runs before onStart attaches the view.
        presenter.loadData()
    }

    override fun onStart() {
        super.onStart()
        presenter.attachView(this)
    }

    override fun onStop() {
        presenter.detachView()
        super.onStop()
    }

    override fun onDataLoaded(model: NotificationSettingsViewModel) = with(model) {
        // The whole schedule section is hidden when the customer property is off.
        findViewById<View>(R.id.schedule).visibility = if (isNotificationsScheduleEnabled) View.VISIBLE else View.GONE
        // Buttons were built in enum order, so ordinal selects the one for that constant.
        check(R.id.types, notificationType.ordinal)
        check(R.id.intervals, notifyBeforeWorkoutInterval)
        check(R.id.dayTypes, notifyAboutWorkoutDayType)
        findViewById<CheckBox>(R.id.workoutEnabled).isChecked = notifyAboutWorkoutEnabled
        show(R.id.hours, timeHoursMin, timeHoursMax, notifyAboutWorkoutTimeHours)
        show(R.id.minutes, timeMinutesMin, timeMinutesMax, notifyAboutWorkoutTimeMinutes)
    }

    private fun group(id: Int) = findViewById<RadioGroup>(id)

    private fun picker(id: Int) = findViewById<NumberPicker>(id)

    /**
     * Each button gets a generated id, because RadioGroup.check selects by id.
     */
    private fun addChoices(id: Int, labels: List<String>, choose: (Int) -> Unit) = labels.forEachIndexed { index, label ->
        group(id).addView(RadioButton(this).apply { this.id = View.generateViewId(); text = label; setOnClickListener { choose(index) } })
    }

    /**
     * getChildAt returns null for an index past the choices, so the model's values must lie within
     * them.
     */
    private fun check(id: Int, index: Int) = group(id).run { check(getChildAt(index).id) }

    private fun show(id: Int, min: Int, max: Int, value: Int) = picker(id).let {
        // Range first, then value: NumberPicker clamps the value to its range at the time, so the
        // other order would clamp it to the old range.
        it.minValue = min
        it.maxValue = max
        it.value = value
    }
}
