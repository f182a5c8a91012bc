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
    // Set while a model is shown, so that only the user's changes reach the presenter.
    private var binding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        val app = application as App
        presenter = NotificationSettingsPresenterImpl(app.accountLogic, app.appPrefs, app.customerProperties, app.notificationLogic)
        val types = NotificationType.values()
        types.forEach { addChoice(R.id.types, it.name) }
        resources.getStringArray(R.array.reminder_intervals).forEach { addChoice(R.id.intervals, it) }
        onChoice(R.id.types) { presenter.setNotificationType(types[it]) }
        onChoice(R.id.intervals) { presenter.setNotifyBeforeWorkoutIntervalType(it) }
        // Its buttons stand in the order of the day type values.
        onChoice(R.id.dayTypes) { presenter.notifyAboutWorkoutDayType(it) }
        findViewById<CheckBox>(R.id.workoutEnabled).setOnCheckedChangeListener { _, checked ->
            if (!binding) presenter.notifyAboutWorkoutEnabled(checked)
        }
        picker(R.id.hours).setOnValueChangedListener { _, _, value -> presenter.notifyAboutWorkoutTime(value, null) }
        picker(R.id.minutes).setOnValueChangedListener { _, _, value -> presenter.notifyAboutWorkoutTime(null, value) }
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
        binding = true
        findViewById<View>(R.id.schedule).visibility = if (isNotificationsScheduleEnabled) View.VISIBLE else View.GONE
        check(R.id.types, notificationType.ordinal)
        check(R.id.intervals, notifyBeforeWorkoutInterval)
        check(R.id.dayTypes, notifyAboutWorkoutDayType)
        findViewById<CheckBox>(R.id.workoutEnabled).isChecked = notifyAboutWorkoutEnabled
        show(R.id.hours, timeHoursMin, timeHoursMax, notifyAboutWorkoutTimeHours)
        show(R.id.minutes, timeMinutesMin, timeMinutesMax, notifyAboutWorkoutTimeMinutes)
        binding = false
    }

    private fun group(id: Int) = findViewById<RadioGroup>(id)

    private fun picker(id: Int) = findViewById<NumberPicker>(id)

    private fun addChoice(id: Int, label: String) = group(id).addView(RadioButton(this).apply { this.id = View.generateViewId(); text = label })

    private fun check(id: Int, index: Int) = group(id).run { check(getChildAt(index).id) }

    private fun onChoice(id: Int, choose: (Int) -> Unit) = group(id).setOnCheckedChangeListener { group, checkedId ->
        if (!binding) choose(group.indexOfChild(group.findViewById(checkedId)))
    }

    private fun show(id: Int, min: Int, max: Int, value: Int) = picker(id).let {
        it.minValue = min
        it.maxValue = max
        it.value = value
    }
}
