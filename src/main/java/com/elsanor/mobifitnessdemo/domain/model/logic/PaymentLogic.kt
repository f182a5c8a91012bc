/*
 * Runs a payment: it loads the model, selects a variant, pays and polls the transaction's status,
 * while observers follow the current model.
 */
package com.elsanor.mobifitnessdemo.domain.model.logic

import com.elsanor.mobifitnessdemo.domain.model.entity.PaymentModel
import rx.Observable

interface PaymentLogic {
    fun setData(args: PaymentModel.Args): Observable<PaymentModel>
    fun selectVariant(variantId: String)
    fun payment(model: PaymentModel): Observable<PaymentModel>
    fun getPaymentStatus(transactionId: String): Observable<String>
    fun observeModel(): Observable<PaymentModel>

    /**
     * Thrown when the server reports the payment cancelled; paymentStatus holds that status.
     */
    class PaymentFailException(val paymentStatus: String) : Exception(paymentStatus)

    /**
     * Marks a status that is still open; getPaymentStatus retries on it and passes it on only
     * after the last check.
     */
    class PaymentCheckRetryException : Exception()

    companion object {
        // Where the bank page and the SberPay app return to; the form opens for it.
        const val RETURN_URL = "mobifitnessdemo://payment"
    }
}
