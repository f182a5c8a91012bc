/*
 * The two day types of the workout alert, stored in AppPrefs; DAY_BEFORE moves the alert one day
 * earlier.
 */
package com.elsanor.mobifitnessdemo.domain.model.entity

object NotifyAboutWorkoutDayType {
    const val SAME_DAY = 0
    const val DAY_BEFORE = 1

    fun isValidWorkoutDayType(dayType: Int) = dayType == SAME_DAY || dayType == DAY_BEFORE
}
