/*
 * Arguments the payment form is opened with, stored in ArgsStorage under the key passed as
 * EXTRA_KEY.
 */
package com.elsanor.mobifitnessdemo.mvp.model.dto

data class PaymentFormArgsDto(
    val customerId: String = "",
    val clubId: String = "",
    val flow: String = "",
    val objectIds: List<String> = listOf(),
    val paymentAmount: Number = 0,
    // Where the form puts its result for the screen that opened it.
    val resultKey: String = ""
)
