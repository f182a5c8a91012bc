/*
 * Server calls for the signed-in customer's settings, booked workouts and payments. The payment
 * and account logic wrap them in fromCallable; the notification logic calls them directly.
 */
package com.elsanor.mobifitnessdemo.api

import com.elsanor.mobifitnessdemo.api.models.NotificationType
import com.elsanor.mobifitnessdemo.api.models.Workout
import com.elsanor.mobifitnessdemo.domain.model.dto.AccountSettings
import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel

// The club's server, for the signed-in customer; calls block.
interface ClubApi {
    fun getAccountSettings(): AccountSettings
    fun setNotificationType(type: NotificationType)
    fun getBookedWorkouts(): List<Workout>
    fun getPaymentModel(args: PaymentModel.Args): PaymentModel
    /**
     * Answers with a new model carrying the transaction; the caller then puts back its own
     * selected variant.
     */
    fun pay(model: PaymentModel, returnUrl: String): PaymentModel
    /**
     * PaymentLogicImpl sorts these status strings into paid, failed and still open.
     */
    fun getPaymentStatus(transactionId: String): String
}
