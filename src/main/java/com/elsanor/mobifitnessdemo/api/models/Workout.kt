/*
 * A booked workout; startMillis is in epoch millis, compared with the current time.
 */
package com.elsanor.mobifitnessdemo.api.models

data class Workout(val title: String, val startMillis: Long)
