/*
 * Maps the reminder interval type kept in AppPrefs to minutes before a workout.
 */
package com.elsanor.mobifitnessdemo.domain.model.entity

object NotifyBeforeWorkoutTime {
    // Minutes before the workout, by interval type; type 0 sends no reminder.
    private val MINUTES = intArrayOf(0, 15, 30, 60, 120)

    fun isValidIntervalType(intervalType: Int) = intervalType in MINUTES.indices

    /**
     * Throws for a type that fails isValidIntervalType, so callers check first; for example,
     * minutes(3) is 60.
     */
    fun minutes(intervalType: Int) = MINUTES[intervalType]
}
