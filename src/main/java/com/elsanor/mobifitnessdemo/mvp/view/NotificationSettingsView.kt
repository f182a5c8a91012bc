/*
 * The settings screen, which draws a whole settings model from its presenter.
 */
package com.elsanor.mobifitnessdemo.mvp.view

import com.elsanor.mobifitnessdemo.mvp.viewmodel.NotificationSettingsViewModel

fun interface NotificationSettingsView {
    fun onDataLoaded(model: NotificationSettingsViewModel)
}
